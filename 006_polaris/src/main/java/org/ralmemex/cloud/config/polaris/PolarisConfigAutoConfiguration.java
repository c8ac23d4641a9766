/*
 * Registers the Polaris properties binding after ConfigAutoConfiguration. When
 * cattle.cloud.config.rule.enabled is true, it also registers the processor that supplies
 * construction properties for Polaris-backed rule resources.
 */
package org.ralmemex.cloud.config.polaris;

import org.ralmemex.cloud.config.ConfigAutoConfiguration;
import org.ralmemex.cloud.config.polaris.resource.PolarisRuleConfigResourceProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;

/**
 * Polaris配置自动装载
 */
@AutoConfiguration(after = ConfigAutoConfiguration.class)
@EnableConfigurationProperties(PolarisCloudConfigProperties.class)
public class PolarisConfigAutoConfiguration {

    /**
     * PolarisRuleConfigResourceProcessor
     */
    @ConditionalOnProperty(value = "cattle.cloud.config.rule.enabled", matchIfMissing = false)
    @Bean
    public PolarisRuleConfigResourceProcessor polarisRuleConfigResourceProcessor() {
        // Because matchIfMissing is false, this bean is not created when the property is absent.
        return new PolarisRuleConfigResourceProcessor();
    }
}
