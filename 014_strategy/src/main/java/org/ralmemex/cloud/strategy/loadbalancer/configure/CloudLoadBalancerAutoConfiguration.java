/*
 * Registers the weighted-random selector bean used by the load balancer. The implementation is
 * chosen from the weight random type configured in StrategyProperties: the map-based processor or
 * the array-based one.
 */
package org.ralmemex.cloud.strategy.loadbalancer.configure;

import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.constants.WeightRandomType;
import org.ralmemex.cloud.strategy.loadbalancer.weight.ArrayWeightRandomProcessor;
import org.ralmemex.cloud.strategy.loadbalancer.weight.MapWeightRandomProcessor;
import org.ralmemex.cloud.strategy.loadbalancer.weight.WeightRandomProcessor;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.context.annotation.Bean;

@AutoConfiguration
public class CloudLoadBalancerAutoConfiguration {

	/**
	 * The bean is registered under the name that the client configuration injects by qualifier.
	 * Because the missing-bean check uses that same name, an application can define its own
	 * processor there and this one is not created.
	 */
	@Bean(value = "loadBalancerWeightRandomProcess")
	@ConditionalOnMissingBean(name = "loadBalancerWeightRandomProcess")
	public WeightRandomProcessor<ServiceInstance> serviceInstanceWeightRandomProcessor(StrategyProperties strategyProperties) {
		WeightRandomProcessor<ServiceInstance> result = null;
		if (strategyProperties.getWeightRandomType() == WeightRandomType.MapWeightRandom) {
			result = new MapWeightRandomProcessor<>();
		} else if (strategyProperties.getWeightRandomType() == WeightRandomType.ArrayWeightRandom) {
			result = new ArrayWeightRandomProcessor<>();
		}
		return result;
	}

}
