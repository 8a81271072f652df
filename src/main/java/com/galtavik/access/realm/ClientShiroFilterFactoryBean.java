/*
 * Extends Shiro's ShiroFilterFactoryBean only to carry a project name, which is held in a plain
 * field with a getter and setter.
 */
package com.galtavik.access.realm;

import org.apache.shiro.spring.web.ShiroFilterFactoryBean;

/**
 * shiro 过滤器工厂，附带本项目在服务器端的项目名
 */
public class ClientShiroFilterFactoryBean extends ShiroFilterFactoryBean {

	private String projectName;

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

}
