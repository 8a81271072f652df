/*
 * Guards requests in a Shiro filter chain by rebuilding the local login from a session held by a
 * remote session service. onPreHandle normalises the request path, checks it against loginPaths,
 * and caches the user's project menu as JSON in the session. An unauthenticated request either
 * carries an "sid" parameter naming a remote session to adopt, or falls back to the remote session
 * matching the local session id. Failures redirect to the login URL built by getRedirectUrl. The
 * injected beans supply the project name and login and success URLs, while the remote services
 * supply sessions, login tokens and menus.
 */
package com.galtavik.access.filter;

import cn.com.galtavik.beans.UserBean;
import cn.com.galtavik.login.interfaces.exports.IRemoteLoginService;
import cn.com.galtavik.login.interfaces.exports.IRemoteSessionService;
import cn.com.galtavik.remote.factory.annotation.RemoteAutowired;

import com.alibaba.fastjson.JSONObject;
import com.galtavik.access.realm.ClientShiroFilterFactoryBean;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.SimpleSession;
import org.apache.shiro.spring.web.ShiroFilterFactoryBean;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.PathMatchingFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class SimpleAuthorFilter extends PathMatchingFilter {

	private static final Logger log = LoggerFactory.getLogger(SimpleAuthorFilter.class);

	@Autowired
	ClientShiroFilterFactoryBean clientShiroFilterFactoryBean;
	
	@Autowired
	ShiroFilterFactoryBean shiroFilterFactoryBean;

	@RemoteAutowired
	IRemoteLoginService loginService;

	@RemoteAutowired
	IRemoteSessionService sessionService;

	List<String> loginPaths = new ArrayList<String>();

	/**
	 * Returns true to let the request continue, and false after a redirect or when no remote
	 * session is found.
	 */
	@Override
	protected boolean onPreHandle(ServletRequest request, ServletResponse response, Object mappedValue) throws Exception {
		
		Subject currentUser = SecurityUtils.getSubject();
		HttpServletRequest req = (HttpServletRequest) request;
		String contextPath = req.getContextPath();
		// Strips the context path prefix and trailing slashes, then collapses double slashes, e.g.
		// context "/app" and URI "/app/admin//list/" give "/admin/list".
		String url = req.getRequestURI().replaceAll("^" + contextPath + "|/+$", "").replaceAll("//", "/");

		// 去掉url中附带的;JSESSIONID部分
		url = url.split("(?i);JSESSIONID")[0];

		// A request for the context root itself leaves an empty string, which is mapped to "/".
		if (url.length() == 0) {
			url = "/";
		}
		
		// 拦截url
		boolean isGoLogin = false;
		//是否需要拦截
		for (String loginPath : loginPaths) {
			if (loginPath.contains("/**")) {
				if (url.startsWith(loginPath.replace("/**", "/"))) {
					isGoLogin = true;
					break;
				}
			} else {
				if (url.equals(loginPath)) {
					isGoLogin = true;
					break;
				}
			}

		}

		String projectName = clientShiroFilterFactoryBean.getProjectName();
		String menuKey = projectName + "-menu";
		if (currentUser.isAuthenticated()) {
			UserBean userBean = (UserBean) currentUser.getSession().getAttribute("user");
			// The menu is fetched once per session and kept under "<project>-menu", so later
			// requests find it and skip the remote call.
			if (userBean != null && currentUser.getSession().getAttribute(menuKey) == null) {
				currentUser.getSession().setAttribute(menuKey, JSONObject.toJSONString(loginService.getMenuByProject(projectName, userBean.getId())));
			}
		}
		// 如果还没有认证登录
		if (!currentUser.isAuthenticated()) {
			try {
				// 如果存在sid参数，则根据这个参数创建令牌登录
				String sessionId = req.getParameter("sid");
				if (sessionId != null && sessionId.length() > 0) {
					Session session = sessionService.doReadSession(sessionId);
					// 如果sessionId有效
					if (session != null) {
						// A stop timestamp marks the remote session as ended, so it is removed and
						// the user is sent to login instead of being adopted.
						if (((SimpleSession) session).getStopTimestamp() != null) {
							sessionService.delete(session,1);
							WebUtils.redirectToSavedRequest(request, response, this.getRedirectUrl());
							currentUser.logout();
							return false;
						} else {
							UserBean userBean = (UserBean) session.getAttribute("user");
							if (userBean != null) {
								currentUser.getSession().setAttribute("user", userBean);
								currentUser.getSession().setAttribute("sid", sessionId);
								// 根据用户名建立令牌
								Session thisSession = sessionService.doReadSession(currentUser.getSession().getId());
								UsernamePasswordToken token = loginService.login(userBean.getLoginName(), thisSession);
								if (token != null) {
									// 登录成功
									currentUser.login(token);
									if (userBean != null && currentUser.getSession().getAttribute(menuKey) == null) {
										currentUser.getSession().setAttribute(menuKey, JSONObject.toJSONString(loginService.getMenuByProject(projectName, userBean.getId())));
									}
									currentUser.getSession().setAttribute("user", userBean);
									//标志，本request是转向请求，请求目标完毕之前都不应再转向
									if (req.getAttribute("isRedirected") != null && req.getAttribute("isRedirected").equals("1")) {
										WebUtils.saveRequest(request);
										return true;
									} else {
										req.setAttribute("isRedirected", "1");
										// 记忆转向请求
										WebUtils.saveRequest(request);
										return true;
									}

								}
							}
						}

					}
					// Reached when the sid session is missing, has no user, or yields no token.
					WebUtils.redirectToSavedRequest(request, response, this.getRedirectUrl());
					currentUser.logout();
					return false;
				} else {
					// Without sid, the local session id is looked up remotely; if there is no
					// match, the chain stops without a redirect.
					sessionId = currentUser.getSession().getId().toString();
					Session session = sessionService.doReadSession(sessionId);
					if (session == null) {
						return false;
					}
					UserBean userBean = (UserBean) session.getAttribute("user");
					boolean canAuthenticate = true;
					UsernamePasswordToken token = null;
					if (userBean == null) {
						canAuthenticate = false;
					} else {
						token = loginService.login(userBean.getLoginName(), session);
						if (token == null) {
							canAuthenticate = false;
						}
					}

					if (userBean != null && currentUser.getSession().getAttribute(menuKey) == null) {
						currentUser.getSession().setAttribute(menuKey, JSONObject.toJSONString(loginService.getMenuByProject(projectName, userBean.getId())));
					}
					

					// Paths outside loginPaths pass through even when unauthenticated, so the
					// token is only used for intercepted paths.
					if (!isGoLogin) {
						return true;
					}

					if (canAuthenticate) {
						// 登录成功
						WebUtils.saveRequest(request);
						currentUser.login(token);
						return true;
					} else {
						WebUtils.redirectToSavedRequest(request, response, this.getRedirectUrl());
						currentUser.logout();
						return false;
					}
				}
			} catch (Exception e) {
				// Any failure above, remote or local, ends in a login redirect.
				WebUtils.redirectToSavedRequest(request, response, this.getRedirectUrl());
				log.error("error", e);
				return false;
			}

		} else {
			return true;
		}

	}

	/**
	 * Login URL with the success URL as a query parameter, e.g. "/login" and "/index" give
	 * "/login?successUrl=/index".
	 */
	public String getRedirectUrl() {
		return this.shiroFilterFactoryBean.getLoginUrl() + "?successUrl=" +shiroFilterFactoryBean.getSuccessUrl();
	}

	public void setLoginPaths(List<String> loginPaths) {
		this.loginPaths = loginPaths;
	}

}
