/*
 * Auto-configuration entry that brings in the rule configuration set-up by importing
 * RuleConfigConfiguration.
 */
package org.ralmemex.cloud.config;

import org.ralmemex.cloud.config.rule.RuleConfigConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.context.annotation.Import;

@AutoConfiguration
@Import(value = {
        RuleConfigConfiguration.class
})
public class ConfigAutoConfiguration {
}
