/*
 * One callback for each ServiceRegistry operation: register, deregister, setStatus with the new
 * status, and close.
 */
package org.ralmemex.cloud.discovery.register.listener;

import org.springframework.cloud.client.serviceregistry.Registration;

/**
 * 注册中心事件监听(应用定义的Bean)，在注册中心执行相应操作前触发
 */
public interface RegisterListenerExecutor {

    void onRegister(Registration registration);

    void onDeregister(Registration registration);

    void onSetStatus(Registration registration, String status);

    void onClose();
}
