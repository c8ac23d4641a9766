/*
 * Turns a rule data-source name into the property values for a NacosRuleDataSourceFactoryBean.
 * getFactoryBeanName names that class, and getDataSourceProps fills a map whose keys match the
 * factory bean's setters. It takes the NacosConfigManager and NacosCloudConfigProperties beans
 * from the bean factory on each call.
 */
package org.ralmemex.cloud.config.nacos.datasource;

import com.alibaba.cloud.nacos.NacosConfigManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadFactory;

import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.nacos.NacosCloudConfigProperties;
import org.ralmemex.cloud.config.processor.RuleConfigProcessor;
import org.ralmemex.utils.concurrent.NamedThreadFactoryBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * Rule data sources from Nacos: the data-source name is the data ID, in the configured group.
 */
public class NacosRuleConfigProcessor implements RuleConfigProcessor {

    /**
     * One factory per processor, shared by every data source it configures; its threads are
     * daemons, so they do not keep the JVM running.
     */
    private final ThreadFactory threadFactory = new NamedThreadFactoryBuilder()
            .setComponent("nacos-rule-data-source")
            .setDaemon(true)
            .build();

    @Override
    public ConfigType getType() {
        return ConfigType.Nacos;
    }

    @Override
    public String getFactoryBeanName() {
        return NacosRuleDataSourceFactoryBean.class.getName();
    }

    @Override
    public Map<String, Object> getDataSourceProps(DefaultListableBeanFactory beanFactory, Environment environment, String dataSourceName) {
        // Looked up on every call, so the properties bean must already exist; getBean throws if it
        // does not.
        NacosCloudConfigProperties nacosCloudConfigProperties = beanFactory.getBean(NacosCloudConfigProperties.class);
        Map<String, Object> props = new HashMap<>();
        props.put("nacosConfigManager", beanFactory.getBean(NacosConfigManager.class));
        props.put("threadFactory", threadFactory);
        props.put("groupId", nacosCloudConfigProperties.getGroup());
        // The name is used unchanged as the data ID, e.g. "order-shared-limit.json", and it is
        // read from the group set in the properties.
        props.put("dataId", dataSourceName);
        props.put("readTimeout", nacosCloudConfigProperties.getReadTimeout());
        return props;
    }
}
