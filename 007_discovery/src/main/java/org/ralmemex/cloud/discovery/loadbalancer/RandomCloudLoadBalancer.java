/*
 * Chooses an instance uniformly at random, or returns an empty response when the list is empty.
 * The constructor only forwards its arguments to BaseCloudLoadBalancer.
 */
package org.ralmemex.cloud.discovery.loadbalancer;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.ralmemex.cloud.discovery.event.LoadBalancerEvent;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import lombok.extern.slf4j.Slf4j;

/**
 * Picks one of the instances at random.
 */
@Slf4j
public class RandomCloudLoadBalancer extends BaseCloudLoadBalancer {

	public RandomCloudLoadBalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
								   String serviceId, List<LoadBalancerEvent> loadBalancerEvents) {
		super(serviceInstanceListSupplierProvider, serviceId, loadBalancerEvents);
	}

	@Override
	Response<ServiceInstance> getInstanceResponse(List<ServiceInstance> instances) {
		// An empty list yields EmptyResponse, so callers see hasServer() false rather than an
		// exception.
		if (instances.isEmpty()) {
			log.warn("No servers available for service: " + serviceId);
			return new EmptyResponse();
		}
		// nextInt(size) gives an index from 0 to size-1; with instances [a, b] it returns 0 or 1
		// with equal chance. ThreadLocalRandom keeps concurrent calls from sharing one generator.
		return new DefaultResponse(instances.get(ThreadLocalRandom.current().nextInt(instances.size())));
	}

}
