/*
 * Callback given a service id and the instances found for it.
 */
package org.ralmemex.cloud.discovery.event;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;

public interface DiscoveryClientEvent {

    void onGetInstances(String serviceId, List<ServiceInstance> instances);


}
