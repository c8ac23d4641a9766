/*
 * Keeps the DiscoveryInfoProperties passed to its constructor in a final field for the lifetime of
 * the instance.
 */
package org.ralmemex.cloud.discovery.enhancement.context;

import org.ralmemex.cloud.discovery.properties.DiscoveryInfoProperties;

/**
 * 本地服务的静态数据(版本与元数据)
 */
public class StaticDataManager {

    private final DiscoveryInfoProperties discoveryInfoProperties;

    public StaticDataManager(DiscoveryInfoProperties discoveryInfoProperties) {
        this.discoveryInfoProperties = discoveryInfoProperties;
    }
}
