/*
 * Tests a value, or a host and port, against a semicolon-separated list of targets. Exact equality
 * is checked first. Only if that fails is the injected PlatformMatcherStrategy used for pattern
 * matching.
 */
package org.ralmemex.cloud.strategy.matcher;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class PlatformMatcher {

	private PlatformMatcherStrategy platformMatcherStrategy;

	public PlatformMatcher(PlatformMatcherStrategy platformMatcherStrategy) {
		this.platformMatcherStrategy = platformMatcherStrategy;
	}

	public boolean match(String targetValues, String value) {
		boolean result = false;
		// A null list is treated as an empty string, which yields no targets, so the method
		// returns false.
		List<String> targetValueList = Arrays.asList(StringUtils.splitByWholeSeparator(StringUtils.defaultString(targetValues), ";"));
		if (targetValueList.contains(value)) {
			result = true;
		}
		if (!result) {
			for (String targetValuePattern : targetValueList) {
				if (platformMatcherStrategy.match(targetValuePattern, value)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

	// addresses设置的可以为host、port、ip:port
	public boolean matchAddress(String addresses, String host, int port) {
		boolean result = false;
		List<String> addressList = Arrays.asList(StringUtils.splitByWholeSeparator(StringUtils.defaultString(addresses), ";"));
		String address = host + ":" + port;
		if (addressList.contains(address)
				|| addressList.contains(host)
				|| addressList.contains(String.valueOf(port))) {
			result = true;
		}
		if (!result) {
			for (String addressPattern : addressList) {
				// Each pattern is tried against host:port, then host, then port, and the loop
				// stops at the first hit.
				if (platformMatcherStrategy.match(addressPattern, host + ":" + port)
						|| platformMatcherStrategy.match(addressPattern, host)
						|| platformMatcherStrategy.match(addressPattern, String.valueOf(port))) {
					result = true;
					break;
				}
			}
		}
		return result;
	}

}
