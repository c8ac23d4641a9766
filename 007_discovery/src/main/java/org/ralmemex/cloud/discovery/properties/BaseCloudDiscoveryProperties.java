/*
 * Holds the registry address and a registration switch for subclasses, which pull extra values
 * from the Spring environment once injection finishes; after that pull, a switch still left unset
 * defaults to true.
 */
package org.ralmemex.cloud.discovery.properties;

import jakarta.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * 服务注册与发现配置基类
 *
 */
public abstract class BaseCloudDiscoveryProperties {


    /** spring环境 */
    @Autowired
    private Environment environment;

    /** 服务注册中心地址 **/
    private String address;

    /** 是否使用服务注册与发现，默认：true */
    private Boolean registerEnabled;

    /**
     * 从spring环境中重写配置属性
     * @param environment   spring环境
     */
    protected abstract void overrideFromEnv(Environment environment);

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Can return null if called before init has run and nothing was set.
     */
    public Boolean isRegisterEnabled() {
        return registerEnabled;
    }

    public void setRegisterEnabled(Boolean registerEnabled) {
        this.registerEnabled = registerEnabled;
    }

    @PostConstruct
    public void init() {
        // Runs after field injection, so environment is already set; the subclass override comes
        // before the default below so any value it supplies wins, e.g. an override that sets false
        // keeps false.
        overrideFromEnv(environment);
        if (null == registerEnabled) {
            registerEnabled = true;
        }
    }
}
