// Stand-in for the sign-in server's remote interface: only the members this library calls.
package cn.com.galtavik.login.interfaces.exports;

import java.util.List;

import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.session.Session;

public interface IRemoteLoginService {

	UsernamePasswordToken login(String loginName, Session session);

	List<?> getMenuByProject(String projectName, Long userId);

}
