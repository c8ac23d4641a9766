/*
 * Registers the Nacos rule config resource processor after the shared config auto-configuration,
 * and binds NacosCloudConfigProperties for the Nacos processors to use.
 */
package org.ralmemex.cloud.config.nacos;

import org.ralmemex.cloud.config.ConfigAutoConfiguration;
import org.ralmemex.cloud.config.nacos.resource.NacosRuleConfigResourceProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

@AutoConfiguration(after = ConfigAutoConfiguration.class)
@EnableConfigurationProperties(NacosCloudConfigProperties.class)
public class NacosConfigAutoConfiguration {

    /**
     * The processor is created only when cattle.cloud.config.rule.enabled is true; when the
     * property is absent, no bean is made.
     */
    @ConditionalOnProperty(value = "cattle.cloud.config.rule.enabled", matchIfMissing = false)
    @Bean
    public NacosRuleConfigResourceProcessor nacosRuleConfigResourceProcessor() {
        return new NacosRuleConfigResourceProcessor();
    }

}
