/*
 * Transfers discovery settings from NacosCloudDiscoveryProperties onto the Alibaba
 * NacosDiscoveryProperties bean. needProcess picks the target bean class, and
 * getSourcePropertiesClass names the source settings class. process casts both objects before
 * handing them to processNacosDiscoveryProperties. That method requires a non-blank address,
 * copies the connection and registration fields, then merges instance metadata in a fixed order.
 */
package org.ralmemex.cloud.discovery.nacos.processor;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.discovery.properties.BaseCloudDiscoveryProperties;
import org.ralmemex.cloud.discovery.properties.DiscoveryInfoProperties;
import org.ralmemex.cloud.discovery.nacos.NacosCloudDiscoveryProperties;
import org.ralmemex.cloud.discovery.processor.BaseDiscoveryPropertiesProcessor;
import org.ralmemex.exception.CattleException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

public class NacosDiscoveryPropertiesProcessor extends BaseDiscoveryPropertiesProcessor {

    @Override
    public boolean needProcess(Class<?> targetPropertiesClass) {
        if (NacosDiscoveryProperties.class == targetPropertiesClass) {
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends BaseCloudDiscoveryProperties> getSourcePropertiesClass() {
        return NacosCloudDiscoveryProperties.class;
    }

    @Override
    public void process(ConfigurableListableBeanFactory beanFactory,
                        Environment environment,
                        Object targetPropertiesBean,
                        DiscoveryInfoProperties discoveryInfoProperties,
                        BaseCloudDiscoveryProperties baseCloudDiscoveryProperties) {
        // Unchecked cast: passing any other BaseCloudDiscoveryProperties subtype throws
        // ClassCastException.
        NacosCloudDiscoveryProperties nacosCloudDiscoveryProperties = (NacosCloudDiscoveryProperties) baseCloudDiscoveryProperties;
        // A target bean of any other type is skipped without error.
        if (targetPropertiesBean instanceof NacosDiscoveryProperties) {
            NacosDiscoveryProperties nacosDiscoveryProperties = (NacosDiscoveryProperties) targetPropertiesBean;
            processNacosDiscoveryProperties(beanFactory, environment, nacosDiscoveryProperties, discoveryInfoProperties, nacosCloudDiscoveryProperties);
        }
    }

    private void processNacosDiscoveryProperties(ConfigurableListableBeanFactory beanFactory,
                                                 Environment environment,
                                                 NacosDiscoveryProperties nacosDiscoveryProperties,
                                                 DiscoveryInfoProperties discoveryInfoProperties,
                                                 NacosCloudDiscoveryProperties nacosCloudDiscoveryProperties) {
        // Null, empty or whitespace-only addresses fail here, before any field of the target bean
        // is changed.
        if (StringUtils.isBlank(nacosCloudDiscoveryProperties.getAddress())) {
            throw new CattleException("Nacos地址没有设置");
        }
        // Each value is passed as-is, so a null in the source settings is handed to the setter
        // too.
        nacosDiscoveryProperties.setServerAddr(nacosCloudDiscoveryProperties.getAddress());
        nacosDiscoveryProperties.setNamespace(nacosCloudDiscoveryProperties.getNamespace());
        nacosDiscoveryProperties.setUsername(nacosCloudDiscoveryProperties.getUsername());
        nacosDiscoveryProperties.setPassword(nacosCloudDiscoveryProperties.getPassword());
        nacosDiscoveryProperties.setRegisterEnabled(nacosCloudDiscoveryProperties.isRegisterEnabled());
        nacosDiscoveryProperties.setGroup(nacosCloudDiscoveryProperties.getGroup());

        // Merges into the bean's existing metadata map in place, adding the configured content
        // first and then the version. The version therefore overrides a content entry with that
        // key: content {version=1.0} with version 2.0 gives version=2.0.
        Map<String, String> metadata = nacosDiscoveryProperties.getMetadata();
        if (MapUtils.isNotEmpty(discoveryInfoProperties.getMetadata().getContent())) {
            metadata.putAll(discoveryInfoProperties.getMetadata().getContent());
        }
        if (StringUtils.isNotBlank(discoveryInfoProperties.getVersion())) {
            metadata.put("version", discoveryInfoProperties.getVersion());
        }
        // The inherited putMetadata runs after the local entries, so it receives the already
        // merged map.
        putMetadata(beanFactory, environment, metadata);
        nacosDiscoveryProperties.setMetadata(metadata);
    }

}
