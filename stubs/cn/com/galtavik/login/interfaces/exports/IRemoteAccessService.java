// Stand-in for the sign-in server's remote interface: only the members this library calls.
package cn.com.galtavik.login.interfaces.exports;

import java.util.List;

public interface IRemoteAccessService {

	List<String> selectPrivilegeByUser(String loginName, String projectName);

}
