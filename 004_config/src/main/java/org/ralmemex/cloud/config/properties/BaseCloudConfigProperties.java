package org.ralmemex.cloud.config.properties;

import jakarta.annotation.PostConstruct;

import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.exception.CommonRuntimeException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;

/**
 * 服务配置数据源属性基类
 *
 */
public abstract class BaseCloudConfigProperties {

    /** spring环境 */
    @Autowired
    private Environment environment;

    /** 配置中心服务地址 */
    private String address;

    /**
     * 获取服务配置数据源类型
     * @return 服务配置数据源类型
     */
    public abstract ConfigType getType();

    /**
     * 从spring环境中重写配置属性
     * @param environment   spring环境
     */
    protected abstract void overrideFromEnv(Environment environment);

    /**
     * 配置中心服务地址
     * @return 配置中心服务地址
     */
    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Sources without namespaces inherit this; calling it on them always throws, so only
     * subclasses that override it support a namespace.
     */
    public String getNamespace() {
        throw new CommonRuntimeException("不支持命名空间");
    }

    /**
     * Runs once the properties are bound, so values set under the subclass's own prefix win over
     * the environment fallbacks.
     */
    @PostConstruct
    public void init() {
        overrideFromEnv(environment);
    }
}
