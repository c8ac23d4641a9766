/*
 * Copies Eureka discovery settings onto Spring Cloud Netflix's Eureka client and instance config
 * beans. needProcess accepts only EurekaClientConfigBean and EurekaInstanceConfigBean targets, and
 * getSourcePropertiesClass names EurekaCloudDiscoveryProperties as the source. process casts the
 * source to that type and dispatches on the target bean's type. For the client bean it sets
 * registration and fetching flags and parses the address list into the zone-to-URL map. For the
 * instance bean it sets IP preference and merges metadata and version into the bean's metadata
 * map.
 */
package org.ralmemex.cloud.discovery.eureka.processor;

import java.util.Arrays;
import java.util.Map;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.discovery.properties.BaseCloudDiscoveryProperties;
import org.ralmemex.cloud.discovery.properties.DiscoveryInfoProperties;
import org.ralmemex.cloud.discovery.eureka.EurekaCloudDiscoveryProperties;
import org.ralmemex.cloud.discovery.processor.BaseDiscoveryPropertiesProcessor;
import org.ralmemex.exception.CattleException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.netflix.eureka.EurekaClientConfigBean;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;
import org.springframework.core.env.Environment;

public class EurekaDiscoveryPropertiesProcessor extends BaseDiscoveryPropertiesProcessor {

    /**
     * eureka地址使用"|"分割后长度
     */
    private static final int ADDRESS_ARRAY_LENGTH = 2;

    @Override
    public boolean needProcess(Class<?> targetPropertiesClass) {
        if (EurekaClientConfigBean.class != targetPropertiesClass && EurekaInstanceConfigBean.class != targetPropertiesClass) {
            return false;
        }
        return true;
    }

    @Override
    public Class<? extends BaseCloudDiscoveryProperties> getSourcePropertiesClass() {
        return EurekaCloudDiscoveryProperties.class;
    }

    @Override
    public void process(ConfigurableListableBeanFactory beanFactory, Environment environment, Object targetPropertiesBean,
                        DiscoveryInfoProperties discoveryInfoProperties, BaseCloudDiscoveryProperties baseCloudDiscoveryProperties) {
        // The cast expects the settings object of the class named by getSourcePropertiesClass; any
        // other type throws ClassCastException.
        EurekaCloudDiscoveryProperties eurekaCloudDiscoveryProperties = (EurekaCloudDiscoveryProperties) baseCloudDiscoveryProperties;
        //如果是EurekaClientConfigBean
        if (targetPropertiesBean instanceof EurekaClientConfigBean eurekaClientConfigBean) {
            processEurekaClientConfigBean(beanFactory, environment, eurekaClientConfigBean, eurekaCloudDiscoveryProperties);
        }
        //如果是EurekaInstanceConfigBean
        else if (targetPropertiesBean instanceof EurekaInstanceConfigBean eurekaInstanceConfigBean) {
            // Target beans of any other type are left unchanged.
            processEurekaInstanceConfigBean(beanFactory, environment, eurekaInstanceConfigBean, discoveryInfoProperties, eurekaCloudDiscoveryProperties);
        }
    }

    private void  processEurekaInstanceConfigBean(ConfigurableListableBeanFactory beanFactory, Environment environment, EurekaInstanceConfigBean eurekaInstanceConfigBean,
                                                  DiscoveryInfoProperties discoveryInfoProperties, EurekaCloudDiscoveryProperties eurekaCloudDiscoveryProperties) {
        eurekaInstanceConfigBean.setPreferIpAddress(eurekaCloudDiscoveryProperties.isPreferIpAddress());
        // Entries go into the map the bean already holds, so configured keys overwrite existing
        // ones, and version is written afterwards so it replaces any metadata key named version.
        Map<String, String> metadata = eurekaInstanceConfigBean.getMetadataMap();
        if (MapUtils.isNotEmpty(discoveryInfoProperties.getMetadata().getContent())) {
            metadata.putAll(discoveryInfoProperties.getMetadata().getContent());
        }
        if (StringUtils.isNotBlank(discoveryInfoProperties.getVersion())) {
            metadata.put("version", discoveryInfoProperties.getVersion());
        }
        // putMetadata from the base processor adds to the same map after the configured content
        // and version.
        putMetadata(beanFactory, environment, metadata);
        eurekaInstanceConfigBean.setMetadataMap(metadata);
    }

    /**
     * 处理EurekaClientConfigBean
     *
     * @param beanFactory           Bean工厂
     * @param environment           环境配置
     * @param eurekaClientConfigBean eurekaClientConfigBean
     * @param eurekaCloudDiscoveryProperties 源
     */
    private void processEurekaClientConfigBean(ConfigurableListableBeanFactory beanFactory, Environment environment, EurekaClientConfigBean eurekaClientConfigBean,
                                               EurekaCloudDiscoveryProperties eurekaCloudDiscoveryProperties) {
        // A blank address throws instead of leaving the client with no service URL.
        if (StringUtils.isBlank(eurekaCloudDiscoveryProperties.getAddress())) {
            throw new CattleException("Eureka地址没有设置");
        }
        eurekaClientConfigBean.setRegisterWithEureka(eurekaCloudDiscoveryProperties.isRegisterEnabled());
        eurekaClientConfigBean.setFetchRegistry(eurekaCloudDiscoveryProperties.isFetchRegistry());
        String[] addresses = eurekaCloudDiscoveryProperties.getAddress().split(",");
        if (ArrayUtils.isNotEmpty(addresses)) {
            // Zones already present in the bean's map keep their URLs unless an entry here names
            // the same zone.
            Map<String, String> serviceUrl = eurekaClientConfigBean.getServiceUrl();
            Arrays.stream(addresses).forEach(address -> {
                if (StringUtils.isNotBlank(address)) {
                    // StringUtils.split drops empty tokens, so "zone|" or "|url" yields one part
                    // and "a|b|c" yields three; both cases are rejected below.
                    String[] addressArray = StringUtils.split(address, "|");
                    if (ArrayUtils.isEmpty(addressArray) || addressArray.length != ADDRESS_ARRAY_LENGTH) {
                        throw new CattleException("Eureka地址设置错误,应设置为:Zone|地址");
                    }
                    String zone = addressArray[0];
                    String zoneAddress = addressArray[1];
                    // Whitespace-only parts pass the length check but are skipped rather than
                    // rejected; a repeated zone keeps the later URL.
                    if (StringUtils.isNotBlank(zone) && StringUtils.isNotBlank(zoneAddress)) {
                        serviceUrl.put(zone, zoneAddress);
                    }
                }
            });
            eurekaClientConfigBean.setServiceUrl(serviceUrl);
        }
    }
}
