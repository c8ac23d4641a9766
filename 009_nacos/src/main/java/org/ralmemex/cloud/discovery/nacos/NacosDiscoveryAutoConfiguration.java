/*
 * Auto-configuration that only enables binding of NacosCloudDiscoveryProperties and declares no
 * beans of its own.
 */
package org.ralmemex.cloud.discovery.nacos;

import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;

@AutoConfiguration
@EnableConfigurationProperties(value = {NacosCloudDiscoveryProperties.class})
public class NacosDiscoveryAutoConfiguration {


}
