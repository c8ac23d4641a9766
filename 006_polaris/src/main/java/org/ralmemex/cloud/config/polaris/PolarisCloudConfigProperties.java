/*
 * Holds the Polaris settings bound under the cattle.cloud.config.polaris prefix, with namespace
 * and port taken from spring.cloud.polaris keys through @Value. When no address was bound,
 * overrideFromEnv fills it from the environment, so an explicitly configured address always wins.
 */
package org.ralmemex.cloud.config.polaris;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.properties.BaseCloudConfigProperties;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.core.env.Environment;

@ConfigurationProperties("cattle.cloud.config.polaris")
public class PolarisCloudConfigProperties extends BaseCloudConfigProperties {

    @Value("${spring.cloud.polaris.namespace:default}")
    private String namespace;


    /**
     * Falls back to 8093 when spring.cloud.polaris.config.port is not set.
     */
    @Value("${spring.cloud.polaris.config.port:8093}")
    private int port;

    @Override
    public ConfigType getType() {
        return ConfigType.Polaris;
    }

    @Override
    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    protected void overrideFromEnv(Environment environment) {
        // Only a blank address triggers the lookup, and the keys are tried in order:
        // spring.cloud.polaris.config.address, then spring.cloud.polaris.address, then
        // cattle.cloud.discovery.polaris.address. Each placeholder has an empty default, so a
        // missing key resolves to blank and the next key is tried. If all three are blank, the
        // address stays blank.
        if (StringUtils.isBlank(getAddress())) {
            String serverAddr = environment.resolvePlaceholders("${spring.cloud.polaris.config.address:}");
            if (StringUtils.isBlank(serverAddr)) {
                serverAddr = environment.resolvePlaceholders("${spring.cloud.polaris.address:}");
            }
            if (StringUtils.isBlank(serverAddr)) {
                serverAddr = environment.resolvePlaceholders("${cattle.cloud.discovery.polaris.address:}");
            }
            setAddress(serverAddr);
        }
    }
}
