// Stand-in for the sign-in server: its session store is shared with the client's session
// manager; menus and privileges come from its configuration.
package cn.com.galtavik.login;

import cn.com.galtavik.login.interfaces.exports.IRemoteAccessService;
import cn.com.galtavik.login.interfaces.exports.IRemoteLoginService;
import cn.com.galtavik.login.interfaces.exports.IRemoteSessionService;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.MemorySessionDAO;

public class StandInSignInServer extends MemorySessionDAO implements IRemoteAccessService, IRemoteLoginService, IRemoteSessionService {

	// 项目名 -> 菜单
	private Map<String, List<?>> menus;

	// 登录名 -> 项目名 -> 权限
	private Map<String, Map<String, List<String>>> privileges;

	public Session doReadSession(Serializable sessionId) {
		return super.doReadSession(sessionId);
	}

	public void delete(Session session, int flag) {
		delete(session);
	}

	public UsernamePasswordToken login(String loginName, Session session) {
		return session == null ? null : new UsernamePasswordToken(loginName, String.valueOf(session.getId()));
	}

	public List<?> getMenuByProject(String projectName, Long userId) {
		return menus.get(projectName);
	}

	public List<String> selectPrivilegeByUser(String loginName, String projectName) {
		Map<String, List<String>> byProject = privileges.getOrDefault(loginName, Collections.<String, List<String>>emptyMap());
		return byProject.getOrDefault(projectName, Collections.<String>emptyList());
	}

	public void setMenus(Map<String, List<?>> menus) {
		this.menus = menus;
	}

	public void setPrivileges(Map<String, Map<String, List<String>>> privileges) {
		this.privileges = privileges;
	}

}
