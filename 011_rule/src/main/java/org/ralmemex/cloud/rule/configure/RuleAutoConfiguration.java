/*
 * Registers the rule data-source processor as a Spring bean and binds RuleProperties, which
 * supplies the data type. It passes in the bean factory and environment so the processor can add
 * converter and data-source definitions once all singletons exist.
 */
package org.ralmemex.cloud.rule.configure;

import org.ralmemex.cloud.rule.processor.RuleDataSourceProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;

@AutoConfiguration
@EnableConfigurationProperties(RuleProperties.class)
public class RuleAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public RuleDataSourceProcessor dataSourceHandler(DefaultListableBeanFactory beanFactory, RuleProperties ruleProperties, Environment environment) {
        return new RuleDataSourceProcessor(beanFactory, ruleProperties, environment);
    }

}
