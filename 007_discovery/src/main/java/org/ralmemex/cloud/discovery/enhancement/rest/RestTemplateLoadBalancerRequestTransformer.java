/*
 * Stores the service instance that the load balancer chose for a RestTemplate request under a
 * fixed key, where RestTemplateInterceptor later removes it. The request is returned unchanged.
 */
package org.ralmemex.cloud.discovery.enhancement.rest;

import org.ralmemex.cloud.discovery.enhancement.context.DataContextHolder;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.http.HttpRequest;

public class RestTemplateLoadBalancerRequestTransformer implements LoadBalancerRequestTransformer {

    private final BeanFactory beanFactory;

    public RestTemplateLoadBalancerRequestTransformer(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public HttpRequest transformRequest(HttpRequest request, ServiceInstance instance) {
        // A null instance stores nothing, so the interceptor then finds no target instance for
        // that call.
        if (instance != null) {
            DataContextHolder.get(beanFactory).setLoadbalancerData("load_balancer_service_instance", instance);
        }
        return request;
    }

}
