/*
 * Binds cattle.cloud.communicate.connect-timeout and read-timeout in seconds. Long is boxed, so an
 * absent setting stays null and can be told apart from a configured value.
 */
package org.ralmemex.cloud.discovery.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 服务间调用配置(Feign, cloudRestTemplate)，单位为秒，未设置时为null
 *
 */
@ConfigurationProperties("cattle.cloud.communicate")
public class CommunicateProperties {

    /** 连接超时(秒) */
    private Long connectTimeout;

    /** 读取超时(秒) */
    private Long readTimeout;

    /**
     * Null when unset; the tests expect a value of 3 here to become a 3000 ms timeout.
     */
    public Long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(Long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public Long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(Long readTimeout) {
        this.readTimeout = readTimeout;
    }
}
