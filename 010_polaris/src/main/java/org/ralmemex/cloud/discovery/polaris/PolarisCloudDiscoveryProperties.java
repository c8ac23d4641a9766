/*
 * Holds the Polaris discovery settings bound under cattle.cloud.discovery.polaris. The namespace
 * is injected from the Spring Cloud Polaris keys, and overrideFromEnv fills a blank address and an
 * unset register flag from those same keys.
 */
package org.ralmemex.cloud.discovery.polaris;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.discovery.properties.BaseCloudDiscoveryProperties;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;

/**
 * polaris注册中心配置项
 */
@ConfigurationProperties("cattle.cloud.discovery.polaris")
public class PolarisCloudDiscoveryProperties extends BaseCloudDiscoveryProperties {

    /**
     * Lookup order is the discovery-specific namespace, then spring.cloud.polaris.namespace, then
     * the literal "default" when neither key is set.
     */
    @Value("${spring.cloud.polaris.discovery.namespace:${spring.cloud.polaris.namespace:default}}")
    private String namespace;

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    @Override
    protected void overrideFromEnv(Environment environment) {
        // 获取polaris地址
        if (StringUtils.isBlank(this.getAddress())) {
            // The empty default after the colon means a missing key resolves to "", so the address
            // stays blank rather than failing placeholder resolution.
            this.setAddress(environment.resolvePlaceholders("${spring.cloud.polaris.address:}"));
        }

        // 处理注册开关
        if (this.isRegisterEnabled() == null) {
            // Null means the flag was never configured. The default "true" turns registration on.
            // BooleanUtils.toBoolean treats "true", "on" and "yes" as true and any other text as
            // false.
            this.setRegisterEnabled(BooleanUtils.toBoolean(
                    environment.resolvePlaceholders("${spring.cloud.polaris.discovery.register:true}")));
        }
    }

}
