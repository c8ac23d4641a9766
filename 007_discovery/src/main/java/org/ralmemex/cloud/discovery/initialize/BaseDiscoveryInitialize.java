package org.ralmemex.cloud.discovery.initialize;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.event.ContextInitializeEvent;
import org.ralmemex.aop.processor.SortedBeanPostProcessor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.DefaultSingletonBeanRegistry;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.env.Environment;

/**
 * 注册中心初始化基类：每个 Bean 初始化后交给 afterInitialization 处理，使用其返回的对象
 */
public abstract class BaseDiscoveryInitialize implements ContextInitializeEvent {

    @Override
    public void execute(ConfigurableListableBeanFactory beanFactory, Environment environment) throws Throwable {
        // Name is derived from the subclass, e.g. FooInitialize becomes fooInitializeProcessor.
        // Two subclasses with the same simple name would collide when registered.
        String processorName = StringUtils.uncapitalize(this.getClass().getSimpleName()) + "Processor";
        beanFactory.registerSingleton(processorName, new InitializationPostProcessor(beanFactory, environment));
    }

    /**
     * Runs ahead of the ordered post-processors, so a replaced bean is still proxied by them, e.g.
     * by the service registry aspect.
     */
    private final class InitializationPostProcessor implements SortedBeanPostProcessor, PriorityOrdered {

        private final ConfigurableListableBeanFactory beanFactory;

        private final Environment environment;

        private InitializationPostProcessor(ConfigurableListableBeanFactory beanFactory, Environment environment) {
            this.beanFactory = beanFactory;
            this.environment = environment;
        }

        @Override
        public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
            // Sees every bean in the context, so afterInitialization must hand back the same bean
            // for those it does not handle.
            Object replacement = afterInitialization(beanFactory, environment, bean, beanName);
            // The context closes the bean it created; a registry put in its place is closed with it.
            if (replacement != bean && replacement instanceof ServiceRegistry<?> serviceRegistry
                    && beanFactory instanceof DefaultSingletonBeanRegistry registry) {
                // A separate name keeps the original bean's own disposable entry in place, so both
                // the created bean and its replacement get closed.
                registry.registerDisposableBean(beanName + "Replacement", serviceRegistry::close);
            }
            return replacement;
        }

        @Override
        public int getOrder() {
            // Highest precedence, so this runs before every other priority-ordered processor
            // except ties at the same value.
            return Integer.MIN_VALUE;
        }
    }

    /**
     * 处理初始化后的 Bean
     * @return 替代的 Bean，不处理时返回原 Bean
     */
    protected abstract Object afterInitialization(ConfigurableListableBeanFactory beanFactory, Environment environment, Object bean, String beanName);
}
