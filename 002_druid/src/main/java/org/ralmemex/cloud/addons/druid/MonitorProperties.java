/*
 * Binds the cattle.cloud.druid settings for the monitor page: login credentials, the page path and
 * the names of the services whose instances are queried.
 */
package org.ralmemex.cloud.addons.druid;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Druid 监控配置
 *
 */
@ConfigurationProperties("cattle.cloud.druid")
public class MonitorProperties {

	/**
	 * 登录用户名，为空时不需要登录
	 */
	private String loginUsername;

	/**
	 * 登录密码
	 */
	private String loginPassword;

	/**
	 * 监控页面路径，默认 /druid
	 */
	private String contextPath;

	/**
	 * 被监控的服务，为空时监控所有已发现的服务
	 */
	private List<String> services = new ArrayList<>();

	public String getLoginUsername() {
		return loginUsername;
	}

	public void setLoginUsername(String loginUsername) {
		this.loginUsername = loginUsername;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
	}

	public String getContextPath() {
		return contextPath;
	}

	public void setContextPath(String contextPath) {
		this.contextPath = contextPath;
	}

	/**
	 * An empty list makes MonitorStatService query every service the discovery client reports
	 * instead of only these names.
	 */
	public List<String> getServices() {
		return services;
	}

	public void setServices(List<String> services) {
		this.services = services;
	}
}
