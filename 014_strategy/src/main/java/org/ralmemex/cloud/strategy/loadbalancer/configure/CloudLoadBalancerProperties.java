/*
 * Binds the cattle.cloud.loadbalancer settings. Round robin and caching both default to true, so
 * each must be set to false explicitly to turn it off.
 */
package org.ralmemex.cloud.strategy.loadbalancer.configure;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("cattle.cloud.loadbalancer")
public class CloudLoadBalancerProperties {

	private boolean roundRobin = true;
	private boolean cache = true;

	public boolean isRoundRobin() {
		return roundRobin;
	}

	public void setRoundRobin(boolean roundRobin) {
		this.roundRobin = roundRobin;
	}

	public boolean isCache() {
		return cache;
	}

	public void setCache(boolean cache) {
		this.cache = cache;
	}

}
