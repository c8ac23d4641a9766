package org.ralmemex.cloud.config.nacos;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.properties.BaseCloudConfigProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;

/**
 * Properties bound from "cattle.cloud.config.nacos"; the address falls back to the Spring Cloud
 * Alibaba keys, then to the discovery address.
 */
@ConfigurationProperties("cattle.cloud.config.nacos")
public class NacosCloudConfigProperties extends BaseCloudConfigProperties {

    /** 命名空间 */
    private String namespace;

    /** 用户名 */
    private String username;

    /** 密码 */
    private String password;

    /** 配置分组 */
    private String group = "DEFAULT_GROUP";

    /** 读取配置超时(毫秒) */
    private long readTimeout = 3000;

    /**
     * Reports Nacos as the config type, the same type NacosRuleConfigProcessor reports.
     */
    @Override
    public ConfigType getType() {
        return ConfigType.Nacos;
    }

    /**
     * Null until bound; nothing here supplies a default namespace.
     */
    @Override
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

    /**
     * Used as the group for every rule data ID; defaults to DEFAULT_GROUP.
     */
    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Milliseconds, 3000 by default, passed unchanged to each Nacos rule read.
     */
    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    protected void overrideFromEnv(Environment environment) {
        // An explicitly set address wins; otherwise the first non-blank of the config address, the
        // shared Nacos address, then the discovery address is used.
        if (StringUtils.isBlank(getAddress())) {
            // The trailing colon gives an empty default, so an unset key resolves to "" rather
            // than staying as placeholder text.
            String serverAddr = environment.resolvePlaceholders("${spring.cloud.nacos.config.server-addr:}");
            if (StringUtils.isBlank(serverAddr)) {
                serverAddr = environment.resolvePlaceholders("${spring.cloud.nacos.server-addr:}");
            }
            if (StringUtils.isBlank(serverAddr)) {
                serverAddr = environment.resolvePlaceholders("${cattle.cloud.discovery.nacos.address:}");
            }
            // If all three keys are blank, the blank result is still stored.
            setAddress(serverAddr);
        }
    }
}
