/*
 * Swaps any EurekaServiceRegistry bean, after initialization, for an
 * EurekaServiceRegistryDecorator on the same bean factory, so registry calls reach the
 * RegisterListenerExecutor.
 */
package org.ralmemex.cloud.discovery.eureka.initialize;

import org.ralmemex.cloud.discovery.eureka.decorator.EurekaServiceRegistryDecorator;
import org.ralmemex.cloud.discovery.initialize.BaseDiscoveryInitialize;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaServiceRegistry;
import org.springframework.core.env.Environment;

/**
 * EurekaServiceRegistry 对象增强实现，主要触发 RegisterListener 执行器执行响应事件
 *
 */

public class EurekaDiscoveryInitialize extends BaseDiscoveryInitialize {


    @Override
    protected Object afterInitialization(ConfigurableListableBeanFactory beanFactory, Environment environment, Object bean, String beanName) {

        if (bean instanceof EurekaServiceRegistry){
            // The original bean is discarded, not wrapped, and the decorator starts from its own
            // super() state.
            return new EurekaServiceRegistryDecorator(beanFactory);
        }

        return bean;
    }
}
