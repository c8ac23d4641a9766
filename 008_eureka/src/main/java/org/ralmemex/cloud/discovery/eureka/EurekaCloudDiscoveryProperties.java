/*
 * Holds the Eureka settings bound under the cattle.cloud.discovery.eureka prefix: IP-based
 * registration, registry fetching, and a default address when none is configured.
 * EurekaDiscoveryPropertiesProcessor copies these values onto Spring Cloud's Eureka client and
 * instance beans.
 */
package org.ralmemex.cloud.discovery.eureka;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.discovery.properties.BaseCloudDiscoveryProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;

@ConfigurationProperties(value = "cattle.cloud.discovery.eureka")
public class EurekaCloudDiscoveryProperties extends BaseCloudDiscoveryProperties {
    /**
     * 服务实例是否使用IP地址而不是主机名注册到Eureka服务中心
     */
    private boolean preferIpAddress = false;

    /**
     * 服务消费者是否从Eureka服务中心获取注册信息
     */
    private boolean fetchRegistry = true;

    public boolean isPreferIpAddress() {
        return preferIpAddress;
    }

    public void setPreferIpAddress(boolean preferIpAddress) {
        this.preferIpAddress = preferIpAddress;
    }

    public boolean isFetchRegistry() {
        return fetchRegistry;
    }

    public void setFetchRegistry(boolean fetchRegistry) {
        this.fetchRegistry = fetchRegistry;
    }

    @Override
    protected void overrideFromEnv(Environment environment) {
        // Blank covers null, empty and whitespace-only; the default uses the zone|url form that
        // the processor splits on "|".
        if (StringUtils.isBlank(this.getAddress())) {
            this.setAddress("defaultZone|http://localhost:8761/eureka/");
        }
    }
}
