/*
 * Holds the Nacos-specific discovery settings bound from cattle.cloud.discovery.nacos, on top of
 * the shared base properties. overrideFromEnv fills the remaining gaps from Spring Cloud Alibaba
 * keys. It changes the address only when it is blank and register-enabled only when it is null, so
 * values set under this prefix are never replaced.
 */
package org.ralmemex.cloud.discovery.nacos;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.discovery.properties.BaseCloudDiscoveryProperties;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;

/**
 * nacos注册中心配置项
 */
@ConfigurationProperties("cattle.cloud.discovery.nacos")
public class NacosCloudDiscoveryProperties extends BaseCloudDiscoveryProperties {

    /** 命名空间，默认取 Spring Cloud Alibaba 的设置，未设置时为公共命名空间 */
    @Value("${spring.cloud.nacos.discovery.namespace:}")
    private String namespace;

    /** 用户名 */
    private String username;

    /** 密码 */
    private String password;

    /** 服务分组 */
    private String group = "DEFAULT_GROUP";

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    @Override
    protected void overrideFromEnv(Environment environment) {
        // An explicitly set address wins; otherwise the discovery address, then the shared Nacos
        // address is used.
        if (StringUtils.isBlank(this.getAddress())) {
            // The empty default makes an absent key resolve to "" instead of throwing, so the
            // blank check falls through. For example, when only spring.cloud.nacos.server-addr is
            // set, the first lookup gives "" and the second gives that value.
            String serverAddr = environment.resolvePlaceholders("${spring.cloud.nacos.discovery.server-addr:}");
            if (StringUtils.isBlank(serverAddr)) {
                serverAddr = environment.resolvePlaceholders("${spring.cloud.nacos.server-addr:}");
            }
            // The value is written even when both lookups are blank, which leaves the address
            // blank.
            this.setAddress(serverAddr);
        }
        // A null Boolean means the setting was never given. BooleanUtils.toBoolean turns "true",
        // "yes" or "on" (ignoring case) into true and anything else into false, so an unrecognised
        // value turns registration off. When the key is absent, registration defaults to true.
        if (this.isRegisterEnabled() == null) {
            this.setRegisterEnabled(BooleanUtils.toBoolean(
                    environment.resolvePlaceholders("${spring.cloud.nacos.discovery.register-enabled:true}")));
        }
    }
}
