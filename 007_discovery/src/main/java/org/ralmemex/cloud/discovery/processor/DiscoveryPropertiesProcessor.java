package org.ralmemex.cloud.discovery.processor;

import org.ralmemex.cloud.discovery.properties.BaseCloudDiscoveryProperties;
import org.ralmemex.cloud.discovery.properties.DiscoveryInfoProperties;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * 注册服务参数配置处理接口
 */
public interface DiscoveryPropertiesProcessor {

    /**
     * 是否需要处理
     * @param registrationClass 注册服务类
     * @return 是否需要处理
     */
    boolean needProcess(Class<?> registrationClass);

    /**
     * 获取注册服务源配置类
     * @return 注册服务源配置类
     */
    Class<? extends BaseCloudDiscoveryProperties> getSourcePropertiesClass();

    /**
     * 处理注册服务参数
     *
     * @param beanFactory beanFactory
     * @param environment environment
     * @param registration 注册服务实例
     * @param discoveryInfoProperties 注册服务自定义配置
     * @param sourceProperties 注册服务源配置
     */
    void process(ConfigurableListableBeanFactory beanFactory, Environment environment,
                 Object registration, DiscoveryInfoProperties discoveryInfoProperties,
                 BaseCloudDiscoveryProperties sourceProperties);

}
