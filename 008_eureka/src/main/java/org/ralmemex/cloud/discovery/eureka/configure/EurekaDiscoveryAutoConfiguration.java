package org.ralmemex.cloud.discovery.eureka.configure;

import org.ralmemex.cloud.discovery.eureka.EurekaCloudDiscoveryProperties;
import org.ralmemex.cloud.strategy.loadbalancer.configure.CloudLoadBalancerClientConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;

/**
 * 微服务配置注册中心和负载均衡策略默认自动配置类
 *
 */

@AutoConfiguration
@LoadBalancerClients(defaultConfiguration = {
        CloudLoadBalancerClientConfiguration.class,
        EurekaCloudLoadBalancerClientConfiguration.class
})
@EnableConfigurationProperties(EurekaCloudDiscoveryProperties.class)
public class EurekaDiscoveryAutoConfiguration {


}
