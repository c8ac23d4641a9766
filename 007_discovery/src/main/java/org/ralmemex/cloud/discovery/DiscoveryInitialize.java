/*
 * On initialization, registers a bean post-processor that adjusts discovery-related beans as the
 * context creates them. Discovery property processors are loaded through ServiceLoaderUtils and
 * handed to the post-processor together with the bean factory and environment. For each bean, the
 * post-processor replaces discovery clients with a proxy, copies cache settings into the
 * load-balancer cache properties, and otherwise runs every property processor that accepts the
 * bean's class.
 */
package org.ralmemex.cloud.discovery;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.event.InitializeEvent;
import org.ralmemex.aop.processor.SortedBeanPostProcessor;
import org.ralmemex.aop.utils.ServiceLoaderUtils;
import org.ralmemex.cloud.discovery.processor.DiscoveryPropertiesProcessor;
import org.ralmemex.cloud.discovery.properties.DiscoveryInfoProperties;
import org.ralmemex.cloud.discovery.properties.LoadBalancerProperties;
import org.ralmemex.cloud.discovery.reflect.DiscoveryClientProxy;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.loadbalancer.cache.LoadBalancerCacheProperties;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * discovery初始化过程实现.
 *
 */
public class DiscoveryInitialize implements InitializeEvent {
    /** {@inheritDoc} */
    @Override
    public void execute(ConfigurableApplicationContext context) throws Throwable {
        // Copied into a new ArrayList so the post-processor keeps its own list of processors.
        List<DiscoveryPropertiesProcessor> discoveryPropertiesProcessors = new ArrayList<>(ServiceLoaderUtils.getService(DiscoveryPropertiesProcessor.class));
        // Derives the singleton name from the class name: "DiscoveryInitialize" becomes
        // "discoveryInitialize" plus "Processor", that is "discoveryInitializeProcessor".
        String processorName = StringUtils.uncapitalize(this.getClass().getSimpleName()) + "Processor";
        context.getBeanFactory().registerSingleton(processorName, new DiscoveryBeanPostProcessor(context.getBeanFactory(),
                context.getEnvironment(),
                discoveryPropertiesProcessors));
    }

    static class DiscoveryBeanPostProcessor implements SortedBeanPostProcessor {
        private final ConfigurableListableBeanFactory beanFactory;
        private final ConfigurableEnvironment environment;
        private final List<DiscoveryPropertiesProcessor> discoveryPropertiesProcessors;

        public DiscoveryBeanPostProcessor(ConfigurableListableBeanFactory beanFactory, ConfigurableEnvironment environment, List<DiscoveryPropertiesProcessor> discoveryPropertiesProcessors) {
            this.beanFactory = beanFactory;
            this.environment = environment;
            this.discoveryPropertiesProcessors = discoveryPropertiesProcessors;
        }

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            // A DiscoveryClient is replaced by whatever DiscoveryClientProxy returns, and the
            // method returns at once. Discovery clients therefore never reach the property
            // processors below.
            if (bean instanceof DiscoveryClient target) {
                return DiscoveryClientProxy.getDiscoveryClientProxy(beanFactory, target);
            }
            // This also returns early, so LoadBalancerCacheProperties is never passed to the
            // property processors either.
            if (bean instanceof LoadBalancerCacheProperties loadBalancerCacheProperties) {
                LoadBalancerProperties loadBalancerProperties = beanFactory.getBean(LoadBalancerProperties.class);
                // When cache is off, the cache properties keep their existing values. When it is
                // on, timeToLive is read as seconds, e.g. 30 gives a 30-second TTL.
                if (loadBalancerProperties.isCache()) {
                    loadBalancerCacheProperties.setTtl(Duration.ofSeconds(loadBalancerProperties.getTimeToLive()));
                    loadBalancerCacheProperties.setCapacity(loadBalancerProperties.getCapacity());
                }
                return loadBalancerCacheProperties;
            }
            // 所有beanClass经过DiscoveryPropertiesProcessor处理
            if (CollectionUtils.isNotEmpty(discoveryPropertiesProcessors)) {
                // Only processors whose needProcess accepts the bean's runtime class are kept. The
                // DiscoveryInfoProperties bean is fetched only if at least one matches.
                List<DiscoveryPropertiesProcessor> discoveryPropertiesProcessorLst = discoveryPropertiesProcessors.stream()
                        .filter(p -> p.needProcess(bean.getClass())).collect(Collectors.toList());
                if (CollectionUtils.isNotEmpty(discoveryPropertiesProcessorLst)) {
                    DiscoveryInfoProperties discoveryInfoProperties = beanFactory.getBean(DiscoveryInfoProperties.class);
                    // Each matching processor also receives the bean of its own source properties
                    // class, looked up from the factory per processor. The original bean is
                    // returned after the processors run, not a replacement.
                    discoveryPropertiesProcessorLst.forEach(discoveryPropertiesProcessor
                            -> discoveryPropertiesProcessor.process(beanFactory, environment, bean,
                            discoveryInfoProperties, beanFactory.getBean(discoveryPropertiesProcessor.getSourcePropertiesClass())));
                }
            }
            return bean;
        }

        @Override
        public int getOrder() {
            // Reports the highest precedence order value, so it sorts ahead of post-processors
            // with larger order values.
            return Ordered.HIGHEST_PRECEDENCE;
        }
    }
}
