/*
 * Holds the address and register flag used for service registration. After construction, init
 * reads the Spring Environment from the global context, lets the subclass override fields from it,
 * and then fills in defaults.
 */
package org.ralmemex.cloud.discovery;

import jakarta.annotation.PostConstruct;

import org.ralmemex.aop.context.SpringContext;
import org.springframework.core.env.Environment;

/**
 * 服务注册与发现配置
 *
 */
public abstract class BaseCloudDiscoveryProperties {

	protected abstract void overrideFromEnv(Environment environment);

	@PostConstruct
	public void init() {
		Environment environment = SpringContext.get().getEnvironment();
		overrideFromEnv(environment);
		// The default is applied after the override, so an explicit false from the environment is
		// kept and only an unset flag becomes true.
		if (registerEnabled == null) {
			registerEnabled = true;
		}
	}

	/**
	 * 服务注册的时候，服务的连接URL(ip:port)
	 */
	private String address;

	/**
	 * 服务注册的时候，是否注册服务到注册中心
	 */
	private Boolean registerEnabled;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Boolean isRegisterEnabled() {
		return registerEnabled;
	}

	public void setRegisterEnabled(Boolean registerEnabled) {
		this.registerEnabled = registerEnabled;
	}
}
