// Stand-in for the sign-in server's remote interface: only the members this library calls.
package cn.com.galtavik.login.interfaces.exports;

import java.io.Serializable;

import org.apache.shiro.session.Session;

public interface IRemoteSessionService {

	Session doReadSession(Serializable sessionId);

	void delete(Session session, int flag);

}
