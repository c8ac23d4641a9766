/*
 * Binds the cattle.cloud.loadbalancer cache settings: caching is off by default, with a 35-second
 * time to live and room for 256 entries. The tests show that the time to live and capacity reach
 * the load balancer's cache settings only when cache is true.
 */
package org.ralmemex.cloud.discovery.properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 负载均衡服务实例缓存配置
 *
 */
@ConfigurationProperties("cattle.cloud.loadbalancer")
public class LoadBalancerProperties {

    /** 是否缓存服务实例 */
    private boolean cache;

    /** 缓存有效时间(秒) */
    private long timeToLive = 35;

    /** 缓存容量 */
    private int capacity = 256;

    public boolean isCache() {
        return cache;
    }

    public void setCache(boolean cache) {
        this.cache = cache;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive(long timeToLive) {
        this.timeToLive = timeToLive;
    }

    public int getCapacity() {
        return capacity;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }
}
