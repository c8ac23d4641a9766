package org.ralmemex.cloud.config.constants;

/**
 * 服务配置数据源类型
 *
 */
public enum ConfigType {
    /**
     * Nacos
     */
    Nacos,

    /**
     * Polaris
     */
    Polaris
}
