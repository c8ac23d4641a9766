/*
 * Acts as a dynamic-proxy handler around a DiscoveryClient. Every call is forwarded to the wrapped
 * client. For getInstances, the result is also passed to each registered DiscoveryClientEvent
 * along with the requested service id. Listeners get the same list object that is returned, so any
 * change they make to it reaches the caller.
 */
package org.ralmemex.cloud.discovery.reflect;

import com.google.common.reflect.AbstractInvocationHandler;

import java.lang.reflect.Method;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.ralmemex.cloud.discovery.event.DiscoveryClientEvent;
import org.ralmemex.utils.reflect.ReflectUtils;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * DiscoveryClient的方法执行处理类
 *
 */
public class DiscoveryClientInvocationHandler extends AbstractInvocationHandler {

    private static final Logger logger = LoggerFactory.getLogger(DiscoveryClientInvocationHandler.class);

    private static final String METHOD_NAME_GET_INSTANCES = "getInstances";

    private final DiscoveryClient target;

    private final List<DiscoveryClientEvent> discoveryClientEvents;

    public DiscoveryClientInvocationHandler(DiscoveryClient target, List<DiscoveryClientEvent> discoveryClientEvents) {
        this.target = target;
        this.discoveryClientEvents = discoveryClientEvents;
    }


    @Override
    protected @Nullable Object handleInvocation(Object proxy, Method method, @Nullable Object[] args) throws Throwable {
        Object object = ReflectUtils.invokeObjectMethod(method, target, args);

        String methodName = method.getName();
        // Listeners run only for getInstances, and only when the listener list is non-null and
        // non-empty. args[0] is read as the service id, which matches DiscoveryClient's
        // single-argument getInstances(String).
        if (METHOD_NAME_GET_INSTANCES.equals(methodName) && CollectionUtils.isNotEmpty(discoveryClientEvents)) {
            String serviceId = (String) args[0];
            List<ServiceInstance> serviceInstances = (List<ServiceInstance>) object;
            discoveryClientEvents.forEach(discoveryClientEvent -> {
                logger.debug("执行服务发现客户端事件类:{}", discoveryClientEvent.getClass().getName());

                discoveryClientEvent.onGetInstances(serviceId, serviceInstances);
            });

            return serviceInstances;
        }

        return object;
    }
}
