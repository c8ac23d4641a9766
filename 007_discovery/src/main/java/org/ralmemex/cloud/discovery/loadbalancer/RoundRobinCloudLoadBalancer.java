/*
 * Round-robin selection over the filtered instance list, driven by a shared atomic counter seeded
 * from 0 to 999 so that separate balancers start at different points.
 */
package org.ralmemex.cloud.discovery.loadbalancer;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.ralmemex.cloud.discovery.event.LoadBalancerEvent;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class RoundRobinCloudLoadBalancer extends BaseCloudLoadBalancer {

	private final AtomicInteger position;

	public RoundRobinCloudLoadBalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
                                       String serviceId, List<LoadBalancerEvent> loadBalancerEvents) {
		this(serviceInstanceListSupplierProvider, serviceId, new Random().nextInt(1000), loadBalancerEvents);
	}

	public RoundRobinCloudLoadBalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
                                       String serviceId, int seedPosition, List<LoadBalancerEvent> loadBalancerEvents) {
		super(serviceInstanceListSupplierProvider, serviceId, loadBalancerEvents);
		this.position = new AtomicInteger(seedPosition);
	}

	@Override
	Response<ServiceInstance> getInstanceResponse(List<ServiceInstance> instances) {
		// Reached when the events filtered out every instance, since the base class already
		// handles an empty list from the supplier.
		if (instances.isEmpty()) {
			if (log.isWarnEnabled()) {
				log.warn("No servers available for service: " + serviceId);
			}
			return new EmptyResponse();
		}
		// A single instance is returned directly without advancing the counter.
		if (instances.size() == 1) {
			return new DefaultResponse(instances.get(0));
		}

		// Masking the sign bit keeps the position non-negative after overflow: MAX_VALUE plus one
		// wraps to MIN_VALUE, which masks to 0. With 3 instances and pos 7, 7 % 3 picks index 1.
		int pos = this.position.incrementAndGet() & Integer.MAX_VALUE;
		ServiceInstance instance = instances.get(pos % instances.size());

		return new DefaultResponse(instance);
	}

}
