/*
 * When the rule switch property is set, declares the initializer bean that turns rule resource
 * processors and rule processors into registered beans, and binds RuleConfigProperties so the
 * initializer can read the file extension.
 */
package org.ralmemex.cloud.config.rule;

import java.util.List;

import org.ralmemex.cloud.config.rule.processor.RuleConfigResourceProcessor;
import org.ralmemex.cloud.config.rule.processor.RuleProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;

/**
 * With matchIfMissing false, an absent property keeps this configuration off; a value other than
 * false switches it on.
 */
@ConditionalOnProperty(value = "cattle.cloud.config.rule.enabled", matchIfMissing = false)
@EnableConfigurationProperties({
        RuleConfigProperties.class
})
public class RuleConfigConfiguration {

    // Both processor lists are nullable, so the bean is still created when no processors exist;
    // the initializer then does nothing.
    @Bean
    public RuleConfigResourceInitializer ruleConfigResourceInitializer(
            DefaultListableBeanFactory beanFactory,
            Environment environment,
            RuleConfigProperties ruleConfigProperties,
            @Nullable List<RuleConfigResourceProcessor> ruleConfigResourceProcessors,
            @Nullable List<RuleProcessor> ruleProcessors
    ) {
        return new RuleConfigResourceInitializer(
                beanFactory,
                environment,
                ruleConfigProperties,
                ruleConfigResourceProcessors,
                ruleProcessors
        );
    }
}
