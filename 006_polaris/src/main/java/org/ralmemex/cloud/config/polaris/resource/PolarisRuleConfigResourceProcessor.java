/*
 * Supplies the factory bean class name and the constructor property map used to build one Polaris
 * rule resource per rule file. The rule category becomes the Polaris file group, the rule file
 * becomes the file name, and the namespace comes from PolarisCloudConfigProperties.
 */
package org.ralmemex.cloud.config.polaris.resource;

import com.tencent.polaris.configuration.api.core.ConfigFileService;

import java.util.HashMap;
import java.util.Map;

import org.ralmemex.cloud.config.polaris.PolarisCloudConfigProperties;
import org.ralmemex.cloud.config.rule.processor.RuleConfigResourceProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

public class PolarisRuleConfigResourceProcessor implements RuleConfigResourceProcessor {
    @Override
    public String getFactoryBeanName() {
        return PolarisRuleConfigResourceFactoryBean.class.getName();
    }

    @Override
    public Map<String, Object> getRuleConfigResourceProps(DefaultListableBeanFactory defaultListableBeanFactory, Environment environment, String ruleCategoryName, String ruleFileName) {
        Map<String, Object> props = new HashMap<>(4);
        // Both PolarisCloudConfigProperties and ConfigFileService must be registered beans,
        // because getBean throws otherwise.
        PolarisCloudConfigProperties polarisCloudConfigProperties = defaultListableBeanFactory.getBean(PolarisCloudConfigProperties.class);
        props.put("configFileService", defaultListableBeanFactory.getBean(ConfigFileService.class));
        props.put("namespace", polarisCloudConfigProperties.getNamespace());
        // For example, category "flow" and file "rules.json" map to group "flow" and file name
        // "rules.json" within the configured namespace.
        props.put("fileGroup", ruleCategoryName);
        props.put("fileName", ruleFileName);
        return props;
    }
}
