/*
 * Copies connection settings from the project's own Nacos properties onto the Spring Cloud Alibaba
 * NacosConfigProperties bean. getType, needProcess and getSourcePropertiesClass describe which
 * target bean and which source properties this processor works with. process then casts the given
 * source properties to NacosCloudConfigProperties, so passing another BaseCloudConfigProperties
 * subtype fails with ClassCastException.
 */
package org.ralmemex.cloud.config.nacos.processor;

import com.alibaba.cloud.nacos.NacosConfigProperties;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.nacos.NacosCloudConfigProperties;
import org.ralmemex.cloud.config.processor.ConfigPropertiesProcessor;
import org.ralmemex.cloud.config.properties.BaseCloudConfigProperties;
import org.ralmemex.exception.CattleException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * Nacos配置的处理器
 */
public class NacosConfigPropertiesProcessor implements ConfigPropertiesProcessor {

    @Override
    public ConfigType getType() {
        return ConfigType.Nacos;
    }

    @Override
    public boolean needProcess(Class<?> targetPropertiesClass) {
        // This is an exact class match, so a subclass of NacosConfigProperties is rejected here,
        // although process itself would accept one through its instanceof check.
        if (NacosConfigProperties.class == targetPropertiesClass) {
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends BaseCloudConfigProperties> getSourcePropertiesClass() {
        return NacosCloudConfigProperties.class;
    }

    @Override
    public void process(ConfigurableListableBeanFactory beanFactory, Environment environment, Object targetPropertiesBean,
                        BaseCloudConfigProperties cloudDataSourceProperties) {
        NacosCloudConfigProperties nacosCloudConfigProperties = (NacosCloudConfigProperties) cloudDataSourceProperties;
        // Any other target bean is silently ignored.
        if (targetPropertiesBean instanceof NacosConfigProperties) {
            NacosConfigProperties nacosConfigProperties = (NacosConfigProperties) targetPropertiesBean;
            processNacosConfigProperties(beanFactory, environment, nacosConfigProperties, nacosCloudConfigProperties);
        }
    }

    /**
     * Fails fast with CattleException when the address is null, empty or whitespace. The other
     * four values are copied as they are, so a null namespace, group or credential overwrites
     * whatever the target bean held.
     */
    private void processNacosConfigProperties(ConfigurableListableBeanFactory beanFactory, Environment environment,
                                              NacosConfigProperties nacosConfigProperties, NacosCloudConfigProperties nacosCloudConfigProperties) {
        //设置Nacos地址
        if (StringUtils.isBlank(nacosCloudConfigProperties.getAddress())) {
            throw new CattleException("Nacos地址没有设置");
        }
        nacosConfigProperties.setServerAddr(nacosCloudConfigProperties.getAddress());
        nacosConfigProperties.setNamespace(nacosCloudConfigProperties.getNamespace());
        nacosConfigProperties.setUsername(nacosCloudConfigProperties.getUsername());
        nacosConfigProperties.setPassword(nacosCloudConfigProperties.getPassword());
        nacosConfigProperties.setGroup(nacosCloudConfigProperties.getGroup());
    }

}
