/*
 * Callback given the request data, the service id and its candidate instances.
 */
package org.ralmemex.cloud.discovery.event;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.RequestData;

public interface LoadBalancerEvent {

    void onFilter(RequestData requestData, String serviceId, List<ServiceInstance> instances);


}
