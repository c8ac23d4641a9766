/*
 * Supplies the factory bean class name and the property values used to build a
 * NacosRuleConfigResourceFactoryBean for each rule file. The map keys match that factory bean's
 * setter names.
 */
package org.ralmemex.cloud.config.nacos.resource;

import com.alibaba.cloud.nacos.NacosConfigManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.ralmemex.cloud.config.nacos.NacosCloudConfigProperties;
import org.ralmemex.cloud.config.rule.processor.RuleConfigResourceProcessor;
import org.ralmemex.utils.concurrent.NamedThreadFactoryBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

public class NacosRuleConfigResourceProcessor implements RuleConfigResourceProcessor {

    /**
     * One daemon thread factory is shared by every resource this processor configures, so rule
     * update threads never keep the JVM alive.
     */
    private final ThreadFactory threadFactory = new NamedThreadFactoryBuilder()
            .setComponent("nacos-rule")
            .setDaemon(true)
            .build();

    @Override
    public String getFactoryBeanName() {
        return NacosRuleConfigResourceFactoryBean.class.getName();
    }

    @Override
    public Map<String, Object> getRuleConfigResourceProps(DefaultListableBeanFactory beanFactory, Environment environment,
                                                          String ruleCategoryName, String ruleFileName) {
        Map<String, Object> props = new HashMap<>(3);
        NacosCloudConfigProperties nacosCloudConfigProperties = beanFactory.getBean(NacosCloudConfigProperties.class);
        props.put("nacosConfigManager", beanFactory.getBean(NacosConfigManager.class));
        props.put("groupId", nacosCloudConfigProperties.getGroup());
        // The data id joins the category and file name with a hyphen; for example, category flow
        // and file rules give flow-rules. The group and the timeout come from the Nacos properties
        // bean.
        props.put("dataId", ruleCategoryName + "-" + ruleFileName);
        props.put("readTimeout", nacosCloudConfigProperties.getReadTimeout());
        props.put("threadFactory", threadFactory);
        return props;
    }

}
