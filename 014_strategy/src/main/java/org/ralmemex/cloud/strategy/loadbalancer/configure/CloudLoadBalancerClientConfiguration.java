/*
 * Builds each client's load balancer, and the supplier of service instances it reads from, when
 * discovery is enabled. The balancer bean reads the client name from the environment. It then
 * hands CloudLoadBalancer the strategy context, the registration context, the weight processor,
 * any discovery strategies and filters, and a lazy provider of the instance supplier. Two nested
 * configurations each offer that supplier: one over reactive discovery and one over blocking
 * discovery. Both honour the cache flag of CloudLoadBalancerProperties. Because the supplier
 * arrives through a lazy provider, it is resolved only when the provider is first used.
 */
package org.ralmemex.cloud.strategy.loadbalancer.configure;

import java.util.Random;
import java.util.Set;

import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.filter.StrategyFilter;
import org.ralmemex.cloud.strategy.loadbalancer.CloudLoadBalancer;
import org.ralmemex.cloud.strategy.loadbalancer.strategy.DiscoveryStrategy;
import org.ralmemex.cloud.strategy.loadbalancer.weight.WeightRandomProcessor;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.client.ConditionalOnBlockingDiscoveryEnabled;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.cloud.client.ConditionalOnReactiveDiscoveryEnabled;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.discovery.ReactiveDiscoveryClient;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClientConfiguration;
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

/**
 * Loaded only when discovery is enabled. It also binds CloudLoadBalancerProperties so that the
 * beans below can inject it.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnDiscoveryEnabled
@AutoConfigureAfter(LoadBalancerClientConfiguration.class)
@EnableConfigurationProperties(CloudLoadBalancerProperties.class)
public class CloudLoadBalancerClientConfiguration {

	/**
	 * Order of {@link ReactiveSupportConfiguration} in configurations order.
	 */
	private static final int REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER = 183827460;

	/**
	 * Skipped when any ReactorLoadBalancer bean already exists. The two Set parameters may be null
	 * when no DiscoveryStrategy or StrategyFilter beans are defined. In that case
	 * CloudLoadBalancer receives null, not an empty set.
	 */
	@Bean
	@ConditionalOnMissingBean
	public ReactorLoadBalancer<ServiceInstance> reactorLoadBalancer(Environment environment,
			LoadBalancerClientFactory loadBalancerClientFactory, CloudLoadBalancerProperties loadBalancerProperties,
			BaseRequestStrategyContext baseRequestStrategyContext,
			RegistrationContext registrationContext,
			@Qualifier("loadBalancerWeightRandomProcess") WeightRandomProcessor<ServiceInstance> weightRandomProcessor,
			@Nullable Set<DiscoveryStrategy> discoveryStrategies,
			@Nullable Set<StrategyFilter> strategyFilters) {
		// The client name is the value that Spring Cloud's per-client context stores under
		// PROPERTY_NAME. It labels the balancer and also selects the client whose supplier is
		// looked up.
		String name = environment.getProperty(LoadBalancerClientFactory.PROPERTY_NAME);
		// With round robin on, a random int from 0 to 999 (for example 417) is passed as the last
		// argument. With round robin off, null is passed.
		return new CloudLoadBalancer(baseRequestStrategyContext, registrationContext,
				weightRandomProcessor, discoveryStrategies, strategyFilters,
				loadBalancerClientFactory.getLazyProvider(name, ServiceInstanceListSupplier.class), name,
				loadBalancerProperties.isRoundRobin() ? new Random().nextInt(1000) : null);
	}

	/**
	 * Active only when reactive discovery is enabled. Its order value is one lower than the
	 * blocking variant's, so it is ordered ahead of it.
	 */
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnReactiveDiscoveryEnabled
	@Order(REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER)
	public static class ReactiveSupportConfiguration {

		/**
		 * Created only if a ReactiveDiscoveryClient bean exists, no other supplier bean does, and
		 * spring.cloud.loadbalancer.configurations is "default" or unset.
		 */
		@Bean
		@ConditionalOnBean(ReactiveDiscoveryClient.class)
		@ConditionalOnMissingBean
		@ConditionalOnProperty(value = "spring.cloud.loadbalancer.configurations", havingValue = "default", matchIfMissing = true)
		public ServiceInstanceListSupplier serviceInstanceListSupplier(ConfigurableApplicationContext context,
				CloudLoadBalancerProperties loadBalancerProperties) {
			ServiceInstanceListSupplierBuilder serviceInstanceListSupplierBuilder = ServiceInstanceListSupplier.builder()
					.withDiscoveryClient();
			// When caching is on, which is the default, the discovery-backed supplier is wrapped
			// in a caching layer before it is built.
			if (loadBalancerProperties.isCache()) {
				serviceInstanceListSupplierBuilder = serviceInstanceListSupplierBuilder.withCaching();
			}
			return serviceInstanceListSupplierBuilder.build(context);
		}

	}

	/**
	 * Mirrors the reactive variant over the blocking DiscoveryClient, and is ordered immediately
	 * after it.
	 */
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnBlockingDiscoveryEnabled
	@Order(REACTIVE_SERVICE_INSTANCE_SUPPLIER_ORDER + 1)
	public static class BlockingSupportConfiguration {

		/**
		 * Requires a DiscoveryClient bean. The missing-bean check skips it whenever a supplier
		 * bean already exists.
		 */
		@Bean
		@ConditionalOnBean(DiscoveryClient.class)
		@ConditionalOnMissingBean
		@ConditionalOnProperty(value = "spring.cloud.loadbalancer.configurations", havingValue = "default", matchIfMissing = true)
		public ServiceInstanceListSupplier serviceInstanceListSupplier(ConfigurableApplicationContext context,
				CloudLoadBalancerProperties loadBalancerProperties) {
			ServiceInstanceListSupplierBuilder serviceInstanceListSupplierBuilder = ServiceInstanceListSupplier.builder()
					.withBlockingDiscoveryClient();
			if (loadBalancerProperties.isCache()) {
				serviceInstanceListSupplierBuilder = serviceInstanceListSupplierBuilder.withCaching();
			}
			return serviceInstanceListSupplierBuilder.build(context);
		}

	}

}
