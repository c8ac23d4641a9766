package org.ralmemex.cloud.rule.discovery;

import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.nacos.datasource.NacosRuleConfigProcessor;

/**
 * A second config processor beside Nacos's, as Polaris's would be (found through ServiceLoader
 * in these tests); it reads the same Nacos configs.
 */
public class SecondRuleConfigProcessor extends NacosRuleConfigProcessor {

    /**
     * Reports the Polaris type, so the tests see a second processor of another type that reads the
     * same Nacos configs.
     */
    @Override
    public ConfigType getType() {
        return ConfigType.Polaris;
    }
}
