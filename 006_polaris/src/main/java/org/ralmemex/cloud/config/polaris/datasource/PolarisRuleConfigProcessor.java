/*
 * Turns a rule data-source name into the property values for a PolarisRuleDataSourceFactoryBean.
 * The keys match that bean's setters. The ConfigFileService and the namespace from
 * PolarisCloudConfigProperties are taken from the bean factory on each call.
 */
package org.ralmemex.cloud.config.polaris.datasource;

import com.tencent.polaris.configuration.api.core.ConfigFileService;

import java.util.HashMap;
import java.util.Map;

import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.polaris.PolarisCloudConfigProperties;
import org.ralmemex.cloud.config.processor.RuleConfigProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * Rule data sources from Polaris: the data-source name is the file name, in the group "rule" of
 * the configured namespace.
 */
public class PolarisRuleConfigProcessor implements RuleConfigProcessor {

    /**
     * Fixed for every data source, so all rule files must live in this group.
     */
    private static final String FILE_GROUP = "rule";

    @Override
    public ConfigType getType() {
        return ConfigType.Polaris;
    }

    @Override
    public String getFactoryBeanName() {
        return PolarisRuleDataSourceFactoryBean.class.getName();
    }

    @Override
    public Map<String, Object> getDataSourceProps(DefaultListableBeanFactory beanFactory, Environment environment, String dataSourceName) {
        Map<String, Object> props = new HashMap<>();
        props.put("configFileService", beanFactory.getBean(ConfigFileService.class));
        props.put("namespace", beanFactory.getBean(PolarisCloudConfigProperties.class).getNamespace());
        props.put("fileGroup", FILE_GROUP);
        // The data-source name is used unchanged as the file name.
        props.put("fileName", dataSourceName);
        return props;
    }
}
