/*
 * Records the service instance chosen by the load balancer in the shared data context, under the
 * key the RestTemplate interceptor reads, and returns the request unchanged. A null instance
 * stores nothing.
 */
package org.ralmemex.cloud.discovery.enhancement.resttemplate;

import org.ralmemex.cloud.discovery.enhancement.context.DataContextHolder;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.LoadBalancerRequestTransformer;
import org.springframework.http.HttpRequest;

/**
 * (负载均衡场景的拦截器)在拦截器中提取服务负载均衡器选择的服务实例
 *
 */
public class RestTemplateLoadBalancerRequestTransformer implements LoadBalancerRequestTransformer {

    @Override
    public HttpRequest transformRequest(HttpRequest request, ServiceInstance instance) {
        if (instance != null) {
            DataContextHolder.get().setLoadbalancerData("load_balancer_service_instance", instance);
        }

        return request;
    }
}
