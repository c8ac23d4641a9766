/*
 * Picks one service instance per request for a reactive load-balancing client. choose takes the
 * first instance list from the supplier and returns an empty response when that list has no
 * instances. Otherwise it lets each registered LoadBalancerEvent prune a copy of the list, then
 * hands what remains to the subclass's getInstanceResponse. When the supplier also implements
 * SelectedInstanceCallback, it is told which instance was picked, but only if one was.
 */
package org.ralmemex.cloud.discovery.loadbalancer;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.ralmemex.cloud.discovery.event.LoadBalancerEvent;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.RequestData;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.SelectedInstanceCallback;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import lombok.extern.slf4j.Slf4j;
import reactor.core.publisher.Mono;

@Slf4j
abstract class BaseCloudLoadBalancer implements ReactorServiceInstanceLoadBalancer {

	protected final String serviceId;

	private ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;

	private final List<LoadBalancerEvent> loadBalancerEvents;

	/**
	 * Subclasses pick from the already filtered list, which may be empty if the events removed
	 * every instance.
	 */
	abstract Response<ServiceInstance> getInstanceResponse(List<ServiceInstance> instances);

	public BaseCloudLoadBalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
								 String serviceId, List<LoadBalancerEvent> loadBalancerEvents) {
		this.serviceId = serviceId;
		this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
		this.loadBalancerEvents = loadBalancerEvents;
	}

	@Override
	public Mono<Response<ServiceInstance>> choose(Request request) {
		// Without a registered supplier, a no-op one is used instead of failing the lookup.
		ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider.getIfAvailable(NoopServiceInstanceListSupplier::new);
		// Only the first list the supplier emits is used for each call; later emissions are
		// ignored.
		return supplier.get(request).next().map(serviceInstances -> {
			if (serviceInstances.isEmpty()) {
				log.warn("No servers available for service: " + serviceId);
				return new EmptyResponse();
			}
			// 过滤服务实例 (a copy: with caching on, the supplier's list is the cached one)
			List<ServiceInstance> instances = new ArrayList<>(serviceInstances);
			// Filtering runs before selection, so the subclass only sees instances that passed
			// every event.
			filterInstances(request, instances);
			// 选择实例
			return processInstanceResponse(supplier, instances);
		});
	}

	private void filterInstances(Request request, List<ServiceInstance> serviceInstances) {
		// Request data is null when the request carries no RequestDataContext, and the events
		// receive that null and must cope with it.
		RequestDataContext requestDataContext =
				(request.getContext() != null && request.getContext() instanceof RequestDataContext)
					? (RequestDataContext) request.getContext() : null;
		RequestData requestData = requestDataContext != null ? requestDataContext.getClientRequest() : null;
		if (CollectionUtils.isNotEmpty(loadBalancerEvents)) {
			// Events run in list order and each one mutates the same list, so an event sees what
			// earlier ones removed.
			loadBalancerEvents.forEach(loadBalancerEvent -> {
				log.debug("执行负载均衡器事件类:{}", loadBalancerEvent.getClass().getName());
				loadBalancerEvent.onFilter(requestData, serviceId, serviceInstances);
			});
		}
	}

	private Response<ServiceInstance> processInstanceResponse(ServiceInstanceListSupplier supplier,
			List<ServiceInstance> serviceInstances) {
		Response<ServiceInstance> serviceInstanceResponse = getInstanceResponse(serviceInstances);
		// The callback is skipped for an EmptyResponse, so the supplier only hears of real
		// selections.
		if (supplier instanceof SelectedInstanceCallback && serviceInstanceResponse.hasServer()) {
			((SelectedInstanceCallback) supplier).selectedServiceInstance(serviceInstanceResponse.getServer());
		}
		return serviceInstanceResponse;
	}

}
