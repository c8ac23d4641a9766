package org.ralmemex.cloud.discovery.processor;

import java.util.Map;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * 应用自定义的注册元数据处理器(Bean)，按 Ordered/@Order 顺序执行
 */
public interface DiscoveryMetadataProcessor {

    /**
     * 写入注册元数据
     * @param beanFactory beanFactory
     * @param environment environment
     * @param metadata 注册元数据
     */
    void putMetadata(ConfigurableListableBeanFactory beanFactory, Environment environment, Map<String, String> metadata);
}
