/*
 * Registers EurekaCloudDiscoveryProperties for configuration binding through Spring Boot
 * auto-configuration; the class declares no beans itself.
 */
package org.ralmemex.cloud.discovery.eureka;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@AutoConfiguration
@EnableConfigurationProperties({EurekaCloudDiscoveryProperties.class})
public class EurekaDiscoveryAutoConfiguration {
}
