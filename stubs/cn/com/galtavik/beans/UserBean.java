// Stand-in for the sign-in server's user bean: only the members this library calls.
package cn.com.galtavik.beans;

import java.io.Serializable;

public class UserBean implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Long id;

	private final String loginName;

	public UserBean(Long id, String loginName) {
		this.id = id;
		this.loginName = loginName;
	}

	public Long getId() {
		return id;
	}

	public String getLoginName() {
		return loginName;
	}

}
