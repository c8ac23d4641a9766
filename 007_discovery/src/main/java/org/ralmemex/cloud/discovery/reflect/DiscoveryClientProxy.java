/*
 * Wraps a DiscoveryClient in a proxy that forwards every call to the real client and, for
 * getInstances, lets each DiscoveryClientEvent bean see the service id and the returned instance
 * list in a fixed order. The event beans are looked up and sorted once when the proxy is built and
 * then held by the invocation handler for its lifetime, so beans registered later are not seen.
 */
package org.ralmemex.cloud.discovery.reflect;

import java.lang.reflect.Method;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.ralmemex.cloud.discovery.event.DiscoveryClientEvent;
import org.ralmemex.utils.reflect.ReflectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.cglib.proxy.InvocationHandler;
import org.springframework.cglib.proxy.Proxy;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * 服务发现客户端代理
 *
 */
public interface DiscoveryClientProxy {

    static DiscoveryClient getDiscoveryClientProxy(ConfigurableListableBeanFactory beanFactory, DiscoveryClient target) {
        // 提取服务发现客户端事件类
        List<DiscoveryClientEvent> discoveryClientEvents = beanFactory.getBeansOfType(DiscoveryClientEvent.class)
                .values().stream().collect(Collectors.toList());

        // 执行服务发现客户端事件类排序
        if (CollectionUtils.isNotEmpty(discoveryClientEvents)) {
            // Orders by Ordered, @Order or @Priority so events run in a predictable sequence; a
            // bean with none of these sorts last.
            AnnotationAwareOrderComparator.sort(discoveryClientEvents);
        }

        // The proxy implements only DiscoveryClient, so callers must use it through that
        // interface.
        return (DiscoveryClient) Proxy.newProxyInstance(DiscoveryClient.class.getClassLoader(),
                new Class[]{DiscoveryClient.class}, new DiscoveryClientInvocationHandler(target, discoveryClientEvents));
    }

    class DiscoveryClientInvocationHandler implements InvocationHandler {
        private static final Logger logger = LoggerFactory.getLogger(DiscoveryClientInvocationHandler.class);

        /** 获取服务实例方法名，需要额外处理逻辑 */
        private static final String METHOD_NAME_GET_INSTANCES = "getInstances";
        /** 目标对象 */
        private final DiscoveryClient target;
        /** 服务发现客户端事件 */
        private final List<DiscoveryClientEvent> discoveryClientEvents;

        public DiscoveryClientInvocationHandler(DiscoveryClient target, List<DiscoveryClientEvent> discoveryClientEvents) {
            this.target = target;
            this.discoveryClientEvents = discoveryClientEvents;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            // 执行目标对象方法
            Object result = ReflectUtils.invokeObjectMethod(method, target, args);
            String methodName = method.getName();
            // 增强方法处理
            if (METHOD_NAME_GET_INSTANCES.equals(methodName) && CollectionUtils.isNotEmpty(discoveryClientEvents)) {
                String serviceId = (String) args[0];
                List<ServiceInstance> serviceInstances = (List<ServiceInstance>) result;
                discoveryClientEvents.forEach(discoveryClientEvent -> {
                    logger.debug("执行服务发现客户端事件类:{}", discoveryClientEvent.getClass().getName());
                    discoveryClientEvent.onGetInstances(serviceId, serviceInstances);
                });
                // Returns the same list reference the target produced, so any in-place change an
                // event makes, such as removing an instance, is what the caller receives.
                return serviceInstances;
            }

            return result;
        }
    }
}
