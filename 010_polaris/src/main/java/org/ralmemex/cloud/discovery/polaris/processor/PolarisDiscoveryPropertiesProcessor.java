/*
 * Copies the consolidated Polaris settings into the Spring Cloud Tencent property beans.
 * needProcess selects three target classes, and process dispatches on the bean's runtime type to
 * one handler each. The context and discovery handlers both require a non-blank address and throw
 * CattleException without one. The metadata handler merges the shared metadata and version into
 * the bean's content map, then passes that map to putMetadata.
 */
package org.ralmemex.cloud.discovery.polaris.processor;

import com.tencent.cloud.common.metadata.config.MetadataLocalProperties;
import com.tencent.cloud.polaris.PolarisDiscoveryProperties;
import com.tencent.cloud.polaris.context.config.PolarisContextProperties;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.discovery.properties.BaseCloudDiscoveryProperties;
import org.ralmemex.cloud.discovery.properties.DiscoveryInfoProperties;
import org.ralmemex.cloud.discovery.polaris.PolarisCloudDiscoveryProperties;
import org.ralmemex.cloud.discovery.processor.BaseDiscoveryPropertiesProcessor;
import org.ralmemex.exception.CattleException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * polaris服务注册发现配置处理
 */
public class PolarisDiscoveryPropertiesProcessor extends BaseDiscoveryPropertiesProcessor {

    @Override
    public boolean needProcess(Class<?> targetPropertiesClass) {
        // The comparison uses class identity (==), so subclasses of these three types are not
        // selected.
        return PolarisContextProperties.class == targetPropertiesClass ||
                PolarisDiscoveryProperties.class == targetPropertiesClass ||
                MetadataLocalProperties.class == targetPropertiesClass;
    }

    @Override
    public Class<? extends BaseCloudDiscoveryProperties> getSourcePropertiesClass() {
        // process casts its settings argument to this type, so a settings object of any other type
        // would fail there with ClassCastException.
        return PolarisCloudDiscoveryProperties.class;
    }

    @Override
    public void process(ConfigurableListableBeanFactory beanFactory, Environment environment,
                        Object targetPropertiesBean, DiscoveryInfoProperties discoveryInfoProperties,
                        BaseCloudDiscoveryProperties baseCloudDiscoveryProperties) {

        PolarisCloudDiscoveryProperties polarisCloudDiscoveryProperties =
                (PolarisCloudDiscoveryProperties) baseCloudDiscoveryProperties;

        // Beans of none of the three types fall through every branch and are left unchanged.
        if (targetPropertiesBean instanceof PolarisContextProperties) {
            PolarisContextProperties polarisContextProperties = (PolarisContextProperties) targetPropertiesBean;
            this.processPolarisContextProperties(polarisContextProperties, polarisCloudDiscoveryProperties);
        } else if (targetPropertiesBean instanceof PolarisDiscoveryProperties) {
            PolarisDiscoveryProperties polarisDiscoveryProperties = (PolarisDiscoveryProperties) targetPropertiesBean;
            this.processPolarisDiscoveryProperties(polarisDiscoveryProperties, discoveryInfoProperties,
                    polarisCloudDiscoveryProperties);
        } else if (targetPropertiesBean instanceof MetadataLocalProperties) {
            MetadataLocalProperties metadataLocalProperties = (MetadataLocalProperties) targetPropertiesBean;
            this.processMetadataLocalProperties(beanFactory, environment, metadataLocalProperties,
                    discoveryInfoProperties);
        }
    }

    /**
     * 服务注册发现配置
     */
    private void processPolarisDiscoveryProperties(PolarisDiscoveryProperties polarisDiscoveryProperties,
                                                   DiscoveryInfoProperties discoveryInfoProperties,
                                                   PolarisCloudDiscoveryProperties polarisCloudDiscoveryProperties) {

        // The discovery bean never receives the address itself, but a blank address still stops
        // startup here.
        if (StringUtils.isBlank(polarisCloudDiscoveryProperties.getAddress())) {
            throw new CattleException("Polaris地址没有设置");
        }

        // The namespace is also set on the context bean, so both beans carry the same value.
        polarisDiscoveryProperties.setNamespace(polarisCloudDiscoveryProperties.getNamespace());
        polarisDiscoveryProperties.setRegisterEnabled(polarisCloudDiscoveryProperties.isRegisterEnabled());
        // The version comes from the shared discovery info, not from the Polaris-specific
        // settings.
        polarisDiscoveryProperties.setVersion(discoveryInfoProperties.getVersion());
    }

    /**
     * polaris组件配置
     */
    private void processPolarisContextProperties(PolarisContextProperties polarisContextProperties,
                                                 PolarisCloudDiscoveryProperties polarisCloudDiscoveryProperties) {

        if (StringUtils.isBlank(polarisCloudDiscoveryProperties.getAddress())) {
            throw new CattleException("Polaris地址没有设置");
        }

        polarisContextProperties.setAddress(polarisCloudDiscoveryProperties.getAddress());
        polarisContextProperties.setNamespace(polarisCloudDiscoveryProperties.getNamespace());
    }

    /**
     * 本地服务元数据
     */
    private void processMetadataLocalProperties(ConfigurableListableBeanFactory beanFactory, Environment environment,
                                                MetadataLocalProperties metadataLocalProperties,
                                                DiscoveryInfoProperties discoveryInfoProperties) {

        // The bean's own map is edited in place.
        Map<String, String> content = metadataLocalProperties.getContent();

        if (MapUtils.isNotEmpty(discoveryInfoProperties.getMetadata().getContent())) {
            // Shared metadata overwrites existing keys of the same name. For example, an existing
            // {"zone":"a"} merged with {"zone":"b"} ends as "b".
            content.putAll(discoveryInfoProperties.getMetadata().getContent());
        }
        if (StringUtils.isNotBlank(discoveryInfoProperties.getVersion())) {
            // Written after the merge, so it replaces any "version" key taken from the metadata.
            // For example, metadata version=1.0 with version 2.0 yields "2.0".
            content.put("version", discoveryInfoProperties.getVersion());
        }

        // Runs last, so anything putMetadata writes sees, and can override, the merged entries.
        this.putMetadata(beanFactory, environment, content);

        // This passes back the same map that was edited, so the stored content includes every
        // change above.
        metadataLocalProperties.setContent(content);
    }

}
