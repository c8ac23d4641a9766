/*
 * Registers, for each load-balanced client, the balancer bean and the instance-list supplier it
 * draws from. The balancer type follows cattle.cloud.loadbalancer.strategy: round-robin when the
 * property is unset or roundRobin, random when it is random, and neither from here for any other
 * value. Suppliers come from the reactive or blocking discovery client, with caching added when
 * LoadBalancerProperties asks for it. Every bean steps aside when one of its type already exists,
 * so an application can provide its own.
 */
package org.ralmemex.cloud.discovery.loadbalancer;

import java.util.List;

import org.ralmemex.cloud.discovery.event.LoadBalancerEvent;
import org.ralmemex.cloud.discovery.properties.LoadBalancerProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.ConditionalOnBlockingDiscoveryEnabled;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.cloud.client.ConditionalOnReactiveDiscoveryEnabled;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.ReactiveDiscoveryClient;
import org.springframework.cloud.loadbalancer.core.ReactorLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplierBuilder;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.lang.Nullable;

@Configuration(proxyBeanMethods = false)
@ConditionalOnDiscoveryEnabled
public class CloudLoadBalancerClientConfiguration {

	/**
	 * Order value for the reactive supplier configuration; the blocking one uses this value plus
	 * one, which places it right after.
	 */
	private static final int REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER = 183827460;

	/**
	 * This is the default balancer and also applies when the strategy property is absent. The
	 * event list is null when no LoadBalancerEvent bean exists, and the base class tolerates that
	 * through its emptiness check.
	 */
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnProperty(value = "cattle.cloud.loadbalancer.strategy", havingValue = "roundRobin",
			matchIfMissing = true)
	public ReactorLoadBalancer<ServiceInstance> roundRobinLoadBalancer(Environment environment,
                                                                       LoadBalancerClientFactory loadBalancerClientFactory,
                                                                       @Nullable List<LoadBalancerEvent> loadBalancerEvents) {
		// Each client's child context holds its service id under this property, so one bean
		// definition yields one balancer per service.
		String name = environment.getProperty(LoadBalancerClientFactory.PROPERTY_NAME);
		// The supplier is fetched lazily from the client's own context, so it need not exist when
		// the balancer is created.
		return new RoundRobinCloudLoadBalancer(
				loadBalancerClientFactory.getLazyProvider(name, ServiceInstanceListSupplier.class), name, loadBalancerEvents);
	}

	/**
	 * Chosen only when the strategy is exactly random; it takes the same lazy supplier, service id
	 * and events as the round-robin bean.
	 */
	@Bean
	@ConditionalOnMissingBean
	@ConditionalOnProperty(value = "cattle.cloud.loadbalancer.strategy", havingValue = "random")
	public ReactorLoadBalancer<ServiceInstance> randomLoadBalancer(Environment environment,
																   LoadBalancerClientFactory loadBalancerClientFactory,
																   @Nullable List<LoadBalancerEvent> loadBalancerEvents) {
		String name = environment.getProperty(LoadBalancerClientFactory.PROPERTY_NAME);
		return new RandomCloudLoadBalancer(loadBalancerClientFactory
				.getLazyProvider(name, ServiceInstanceListSupplier.class), name, loadBalancerEvents);
	}


	@Configuration(proxyBeanMethods = false)
	@ConditionalOnReactiveDiscoveryEnabled
	@Order(REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER)
	public static class ReactiveSupportConfiguration {

		/**
		 * The default configuration set, or none named, enables this supplier; any other value of
		 * spring.cloud.loadbalancer.configurations leaves supplier creation to other
		 * configurations.
		 */
		@Bean
		@ConditionalOnBean(ReactiveDiscoveryClient.class)
		@ConditionalOnMissingBean
		@ConditionalOnProperty(value = "spring.cloud.loadbalancer.configurations", havingValue = "default",
				matchIfMissing = true)
		public ServiceInstanceListSupplier serviceInstanceListSupplier(ConfigurableApplicationContext context,
                                                                       LoadBalancerProperties loadBalancerProperties) {
			ServiceInstanceListSupplierBuilder serviceInstanceListSupplierBuilder = ServiceInstanceListSupplier.builder()
					.withDiscoveryClient();
			// Caching wraps the discovery lookup, so repeated choose calls can reuse an earlier
			// instance list instead of querying discovery each time.
			if (loadBalancerProperties.isCache()) {
				serviceInstanceListSupplierBuilder = serviceInstanceListSupplierBuilder.withCaching();
			}
			return serviceInstanceListSupplierBuilder.build(context);
		}

	}

	/**
	 * Blocking counterpart, ordered after the reactive one; because its supplier is also
	 * conditional on a missing bean, it adds one only when no supplier was registered before it.
	 */
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnBlockingDiscoveryEnabled
	@Order(REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER + 1)
	public static class BlockingSupportConfiguration {

		@Bean
		@ConditionalOnBean(DiscoveryClient.class)
		@ConditionalOnMissingBean
		@ConditionalOnProperty(value = "spring.cloud.loadbalancer.configurations", havingValue = "default",
				matchIfMissing = true)
		public ServiceInstanceListSupplier serviceInstanceListSupplier(ConfigurableApplicationContext context,
																	   LoadBalancerProperties loadBalancerProperties) {
			ServiceInstanceListSupplierBuilder serviceInstanceListSupplierBuilder = ServiceInstanceListSupplier.builder()
					.withBlockingDiscoveryClient();
			// Same caching switch as the reactive path, so both kinds of discovery honour one
			// setting.
			if (loadBalancerProperties.isCache()) {
				serviceInstanceListSupplierBuilder = serviceInstanceListSupplierBuilder.withCaching();
			}
			return serviceInstanceListSupplierBuilder.build(context);
		}

	}

}
