/*
 * Runs every ServiceRegistryEvent bean against the Registration before any
 * ServiceRegistry.register call goes ahead, letting listeners inspect or adjust it first. The
 * events are sorted once in the constructor and reused for each intercepted call.
 */
package org.ralmemex.cloud.discovery.reflect;

import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.ralmemex.cloud.discovery.event.ServiceRegistryEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * 服务注册切面
 * 拦截服务注册调用，入参类型：org.springframework.cloud.client.serviceregistry.Registration
 *
 */
@Aspect
public class ServiceRegistryAspect {

    private static final Logger logger = LoggerFactory.getLogger(ServiceRegistryAspect.class);

    /** 服务注册事件 */
    private final List<ServiceRegistryEvent> serviceRegistryEvents;

    public ServiceRegistryAspect(List<ServiceRegistryEvent> serviceRegistryEvents) {
        this.serviceRegistryEvents = serviceRegistryEvents;
        // 服务注册事件排序
        if (CollectionUtils.isNotEmpty(this.serviceRegistryEvents)) {
            // Sorts the given list in place by Ordered, @Order or @Priority, so the caller's list
            // is reordered too.
            AnnotationAwareOrderComparator.sort(this.serviceRegistryEvents);
        }
    }

    @Pointcut("execution(public * org.springframework.cloud.client.serviceregistry.ServiceRegistry.register(..))")
    public void registerAspect() {
    }

    @Around("registerAspect()")
    public void register(ProceedingJoinPoint joinPoint) throws Throwable {

        if (CollectionUtils.isNotEmpty(serviceRegistryEvents)) {
            // register takes the registration as its first argument; events run before proceed, so
            // an exception thrown by one stops the remaining events and the real registration
            // never happens.
            Registration registration = (Registration) joinPoint.getArgs()[0];
            serviceRegistryEvents.forEach(serviceRegistryEvent -> {
                logger.debug("执行服务注册事件类:{}", serviceRegistryEvent.getClass().getName());
                serviceRegistryEvent.onRegister(registration);
            });
        }

        joinPoint.proceed();
    }
}
