/*
 * Registers, while the context initializes, a bean post-processor that adjusts discovery-related
 * beans after initialization. Any DiscoveryClient bean is swapped for a proxy from
 * DiscoveryClientProxy. LoadBalancerCacheProperties takes its TTL and capacity from
 * LoadBalancerProperties when caching is on. Other beans go to whichever
 * DiscoveryPropertiesProcessor services accept their class.
 */
package org.ralmemex.cloud.discovery.initialize;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.event.ContextInitializeEvent;
import org.ralmemex.aop.processor.SortedBeanPostProcessor;
import org.ralmemex.aop.utils.ServiceLoaderUtils;
import org.ralmemex.cloud.discovery.properties.DiscoveryInfoProperties;
import org.ralmemex.cloud.discovery.properties.LoadBalancerProperties;
import org.ralmemex.cloud.discovery.processor.DiscoveryPropertiesProcessor;
import org.ralmemex.cloud.discovery.reflect.DiscoveryClientProxy;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.loadbalancer.cache.LoadBalancerCacheProperties;
import org.springframework.core.env.Environment;

/**
 * @description: 在BeanPostProcessor中处理
 */
public class DiscoveryInitialize implements ContextInitializeEvent {
    @SuppressWarnings({"unchecked"})
    @Override
    public void execute(ConfigurableListableBeanFactory beanFactory, Environment environment) throws Throwable {
        // The service list is loaded once, here, and captured by the anonymous post-processor, so
        // every later bean is checked against this same fixed set.
        List<DiscoveryPropertiesProcessor> discoveryPropertiesProcessors = new ArrayList<>(ServiceLoaderUtils.getService(DiscoveryPropertiesProcessor.class));
        // Derives the singleton name from the class name, giving "discoveryInitializeProcessor".
        String processorName = StringUtils.uncapitalize(this.getClass().getSimpleName()) + "Processor";
        beanFactory.registerSingleton(processorName, new SortedBeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                // 如果是DiscoveryClient的实例
                if (bean instanceof DiscoveryClient target) {
                    // Returning a different object replaces the bean in the container, so anything
                    // that injects the DiscoveryClient receives the proxy.
                    return DiscoveryClientProxy.getDiscoveryClientProxy(beanFactory, target);
                } else if (bean instanceof LoadBalancerCacheProperties loadBalancerCacheProperties) {
                    LoadBalancerProperties loadBalancerProperties = beanFactory.getBean(LoadBalancerProperties.class);
                    if (loadBalancerProperties.isCache()) {
                        // timeToLive is read as seconds, so a value of 30 becomes a 30-second TTL.
                        loadBalancerCacheProperties.setTtl(Duration.ofSeconds(loadBalancerProperties.getTimeToLive()));
                        loadBalancerCacheProperties.setCapacity(loadBalancerProperties.getCapacity());
                    }
                    // With caching off, the bean is returned with its own values untouched.
                    return loadBalancerCacheProperties;
                } else if (CollectionUtils.isNotEmpty(discoveryPropertiesProcessors)) {
                    List<DiscoveryPropertiesProcessor> discoveryPropertiesProcessorLst = discoveryPropertiesProcessors
                            .stream().filter(p -> p.needProcess(bean.getClass())).collect(Collectors.toList());
                    if (CollectionUtils.isNotEmpty(discoveryPropertiesProcessorLst)) {
                        // Looked up only once at least one processor applies, so unrelated beans
                        // trigger no lookup.
                        final DiscoveryInfoProperties discoveryInfoProperties = beanFactory.getBean(DiscoveryInfoProperties.class);
                        discoveryPropertiesProcessorLst.forEach(
                                discoveryPropertiesProcessor -> discoveryPropertiesProcessor.process(beanFactory, environment, bean, discoveryInfoProperties,
                                        beanFactory.getBean(discoveryPropertiesProcessor.getSourcePropertiesClass())));
                    }
                }
                // Processors change the bean in place, so the same instance is returned.
                return bean;
            }

            @Override
            public int getOrder() {
                // The smallest possible order value places this post-processor first in Spring's
                // ordering.
                return Integer.MIN_VALUE;
            }
        });
    }
}
