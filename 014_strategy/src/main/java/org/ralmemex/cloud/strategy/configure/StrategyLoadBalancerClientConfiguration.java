package org.ralmemex.cloud.strategy.configure;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClientConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * 策略负载均衡客户配置
 */
@Configuration(proxyBeanMethods = false)
@AutoConfigureBefore(LoadBalancerClientConfiguration.class)
public class StrategyLoadBalancerClientConfiguration {

}
