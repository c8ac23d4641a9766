/*
 * Holds settings bound under the cattle.cloud.commons prefix: only restTemplateTimeout, which
 * defaults to 5 and is read when the load-balanced RestTemplate is built.
 */
package org.ralmemex.cloud.configure;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("cattle.cloud.commons")
public class CloudProperties {

    /**
     * 设置RestTemplate的超时时间，单位为秒
     * 默认5秒
     */
    private long restTemplateTimeout = 5L;

    public long getRestTemplateTimeout() {
        return restTemplateTimeout;
    }

    public void setRestTemplateTimeout(long restTemplateTimeout) {
        this.restTemplateTimeout = restTemplateTimeout;
    }
}
