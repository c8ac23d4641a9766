/*
 * Predicate that decides whether a discovered instance applies to the given request.
 */
package org.ralmemex.cloud.strategy.loadbalancer.strategy;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.RequestData;

public interface DiscoveryStrategy {
	boolean apply(RequestData requestData, ServiceInstance serviceInstance);
}
