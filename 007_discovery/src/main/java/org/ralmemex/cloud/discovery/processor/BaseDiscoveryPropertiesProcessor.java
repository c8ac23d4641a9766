/*
 * Fills registration metadata with the application name and context path, then lets every
 * DiscoveryMetadataProcessor bean add to the same map in order.
 */
package org.ralmemex.cloud.discovery.processor;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.utils.auxiliary.EnvUtils;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.core.env.Environment;

/**
 * 服务注册属性处理基类
 */
public abstract class BaseDiscoveryPropertiesProcessor implements DiscoveryPropertiesProcessor {

    protected void putMetadata(ConfigurableListableBeanFactory beanFactory, Environment environment, Map<String, String> metadata) {
        String applicationName = EnvUtils.getApplicationName(environment);
        // A blank name is stored as unknown and a blank context path as /, so both keys hold a
        // value before the processors run.
        metadata.put("application-name", StringUtils.isNotBlank(applicationName) ?
                applicationName : "unknown");
        String contextPath = EnvUtils.getContextPath(environment);
        metadata.put("context-path", StringUtils.isBlank(contextPath) ?
                "/" : contextPath);
        List<DiscoveryMetadataProcessor> discoveryMetadataProcessors = beanFactory.getBeansOfType(DiscoveryMetadataProcessor.class).values()
                .stream().collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(discoveryMetadataProcessors)) {
            // Sorting honours Ordered and @Order, and the processors run in that order against the
            // shared map, so a later one can overwrite a key, including the two defaults set
            // above.
            AnnotationAwareOrderComparator.sort(discoveryMetadataProcessors);
            discoveryMetadataProcessors.forEach(discoveryMetadataProcessor -> {
                discoveryMetadataProcessor.putMetadata(beanFactory, environment, metadata);
            });
        }
    }

}
