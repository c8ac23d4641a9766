package org.ralmemex.cloud.discovery.eureka.configure;

import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.cloud.netflix.eureka.loadbalancer.EurekaLoadBalancerClientConfiguration;
import org.springframework.context.annotation.Configuration;

/**
 * Eureka和负载均衡集成
 *
 */

@Configuration(proxyBeanMethods = false)
@AutoConfigureAfter(EurekaLoadBalancerClientConfiguration.class)
public class EurekaCloudLoadBalancerClientConfiguration {

}
