package org.ralmemex.cloud.discovery;

import org.ralmemex.cloud.discovery.loadbalancer.CloudLoadBalancerClientConfiguration;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.cloud.loadbalancer.config.LoadBalancerAutoConfiguration;

/**
 * 负载均衡配置类.
 *
 */
@ConditionalOnDiscoveryEnabled
@ConditionalOnProperty(value = "cattle.cloud.loadbalancer.enabled",
        matchIfMissing = false)
@AutoConfiguration(after = LoadBalancerAutoConfiguration.class)
@LoadBalancerClients(defaultConfiguration = CloudLoadBalancerClientConfiguration.class)
public class CloudLoadBalancerAutoConfiguration {
}
