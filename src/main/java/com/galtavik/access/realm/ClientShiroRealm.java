/*
 * Supplies Shiro with authentication and authorization data for the client application.
 * Authentication builds its info from the token's own username and password, so the stored
 * credentials are whatever the token carries, such as the token the remote login service returns
 * to the filter. Authorization asks the remote access service for the permission strings held by
 * the primary principal in the project named by the injected filter factory bean.
 */
package com.galtavik.access.realm;

import cn.com.galtavik.login.interfaces.exports.IRemoteAccessService;
import cn.com.galtavik.remote.factory.annotation.RemoteAutowired;

import java.util.List;

import org.apache.shiro.authc.AccountException;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.realm.AuthorizingRealm;
import org.apache.shiro.subject.PrincipalCollection;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class ClientShiroRealm extends AuthorizingRealm {

	public Logger logger = LoggerFactory.getLogger(ClientShiroRealm.class);

	@RemoteAutowired
	IRemoteAccessService accessService;

	@Autowired
	ClientShiroFilterFactoryBean shiroFilterFactoryBean;

	/**
	 * shiro 授权，权限由服务器端按用户和项目查询
	 */
	protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {

		// The primary principal is the username string that authentication below sets as the
		// principal.
		String userPrincipal = (String) principals.getPrimaryPrincipal();
		if (userPrincipal == null) {
			logger.info("用户登录令牌不存在 >> shiro");
			return null;
		}
		
		SimpleAuthorizationInfo simpleAuthorInfo = new SimpleAuthorizationInfo();

		// Permissions are scoped to both the user and the configured project name.
		List<String> list = accessService.selectPrivilegeByUser(userPrincipal, shiroFilterFactoryBean.getProjectName());
		simpleAuthorInfo.addStringPermissions(list);
		return simpleAuthorInfo;
	}

	/**
	 * 认证信息，直接使用令牌中的用户名和密码
	 */
	protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken authcToken) throws AuthenticationException {
		try {
			UsernamePasswordToken token = (UsernamePasswordToken) authcToken;
			AuthenticationInfo authcInfo = new SimpleAuthenticationInfo(token.getUsername(), token.getPassword(), getName());
			logger.info("授权成功 >>> shiro");
			return authcInfo;
		} catch (AuthenticationException e) {
			// Rethrown as an AccountException carrying a fixed message.
			throw new AccountException("登录token验证失败");
		}

	}

}
