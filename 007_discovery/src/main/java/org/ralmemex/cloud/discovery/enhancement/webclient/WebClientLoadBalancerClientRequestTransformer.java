/*
 * Stores the load balancer's chosen instance for a WebClient request under a fixed key, for
 * WebClientExchangeFilterFunction to remove later. The request passes through unchanged.
 */
package org.ralmemex.cloud.discovery.enhancement.webclient;

import org.ralmemex.cloud.discovery.enhancement.context.DataContextHolder;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.reactive.LoadBalancerClientRequestTransformer;
import org.springframework.web.reactive.function.client.ClientRequest;

public class WebClientLoadBalancerClientRequestTransformer implements LoadBalancerClientRequestTransformer {

    private final BeanFactory beanFactory;

    public WebClientLoadBalancerClientRequestTransformer(BeanFactory beanFactory) {
        this.beanFactory = beanFactory;
    }

    @Override
    public ClientRequest transformRequest(ClientRequest request, ServiceInstance instance) {
        // When no instance was chosen, nothing is stored, and the filter later sees no target.
        if (instance != null) {
            DataContextHolder.get(beanFactory).setLoadbalancerData("load_balancer_service_instance", instance);
        }
        return request;
    }

}
