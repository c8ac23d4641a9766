package org.ralmemex.cloud.discovery.polaris;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

/**
 * polaris服务注册发现自动装配
 */
@AutoConfiguration
@EnableConfigurationProperties({PolarisCloudDiscoveryProperties.class})
public class PolarisDiscoveryAutoConfiguration {



}
