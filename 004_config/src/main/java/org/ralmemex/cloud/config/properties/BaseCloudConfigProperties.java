package org.ralmemex.cloud.config.properties;

import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.exception.CommonRuntimeException;

/**
 * 服务配置数据源属性基类
 *
 */
public abstract class BaseCloudConfigProperties {

    /**
     * 获取服务配置数据源类型
     * @return 服务配置数据源类型
     */
    public abstract ConfigType getType();

    /**
     * 配置中心服务地址
     * @return 配置中心服务地址
     */
    public abstract String getAddress();

    /**
     * Sources without namespaces inherit this; calling it on them always throws, so only
     * subclasses that override it support a namespace.
     */
    public String getNamespace() {
        throw new CommonRuntimeException("不支持命名空间");
    }
}
