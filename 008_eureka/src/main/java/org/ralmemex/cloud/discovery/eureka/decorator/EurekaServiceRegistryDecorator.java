/*
 * Wraps the Eureka service registry so that register, deregister, status changes and close first
 * notify a RegisterListenerExecutor bean, then run the parent registry's own behaviour. The
 * executor is fetched from the bean factory on every call rather than kept in a field. A
 * BeansException raised during lookup or notification is swallowed, so the Eureka operation still
 * runs. getStatus sends no notification.
 */
package org.ralmemex.cloud.discovery.eureka.decorator;

import org.ralmemex.cloud.discovery.register.listener.RegisterListenerExecutor;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaRegistration;
import org.springframework.cloud.netflix.eureka.serviceregistry.EurekaServiceRegistry;

/**
 * Eureka注册中心相关事件监听
 *
 */

public class EurekaServiceRegistryDecorator extends EurekaServiceRegistry {

    private final ConfigurableListableBeanFactory beanFactory;

    public EurekaServiceRegistryDecorator(ConfigurableListableBeanFactory beanFactory) {
        super();
        this.beanFactory = beanFactory;
    }

    @Override
    public void register(EurekaRegistration registration) {

        try {
            // If no RegisterListenerExecutor bean exists, getBean throws BeansException and the
            // notification is skipped.
            RegisterListenerExecutor registerListenerExecutor = beanFactory.getBean(RegisterListenerExecutor.class);
            registerListenerExecutor.onRegister(registration);
        }catch (BeansException e){

        }

        // This runs after the listener step whether or not it failed, so listeners see the
        // registration before Eureka acts on it.
        super.register(registration);
    }

    @Override
    public void deregister(EurekaRegistration registration) {

        try {
            RegisterListenerExecutor registerListenerExecutor = beanFactory.getBean(RegisterListenerExecutor.class);
            registerListenerExecutor.onDeregister(registration);
        }catch (BeansException e){

        }

        super.deregister(registration);
    }

    @Override
    public void setStatus(EurekaRegistration registration, String status) {

        try {
            RegisterListenerExecutor registerListenerExecutor = beanFactory.getBean(RegisterListenerExecutor.class);
            registerListenerExecutor.onSetStatus(registration, status);
        }catch (BeansException e){

        }

        super.setStatus(registration, status);
    }

    @Override
    public Object getStatus(EurekaRegistration registration) {
        // Status reads are passed straight through with no listener hook.
        return super.getStatus(registration);
    }

    @Override
    public void close() {

        try {
            RegisterListenerExecutor registerListenerExecutor = beanFactory.getBean(RegisterListenerExecutor.class);
            registerListenerExecutor.onClose();
        }catch (BeansException e){

        }

        super.close();
    }
}
