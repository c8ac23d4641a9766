package org.ralmemex.cloud.rule.discovery.discover;

import java.util.Map;
import java.util.Set;

import org.ralmemex.cloud.rule.discovery.constants.FilterType;
import org.ralmemex.cloud.rule.discovery.discover.constants.ValueType;

import lombok.Data;

/**
 * One entry of the discovery rule set. A blank serviceName makes the rule apply to any service, but
 * a rule naming the current service exactly takes precedence.
 */
@Data
public class DiscoveryRule {

	private String serviceName;

	/**
	 * Used with serviceFilterHostList: WhiteList keeps only matching hosts, BlackList drops them.
	 */
	private FilterType filterType;

	/**
	 * Provider service to the host prefixes the filter type applies to.
	 */
	private Map<String, Set<String>> serviceFilterHostList;

	/**
	 * A consumer value not listed in any entry leaves the instances unfiltered.
	 */
	private Set<ConsumerProvider> consumerProviders;

	private Set<Weight> weights;

	/**
	 * A consumer with one of the consumer values (versions or regions) sees only the provider
	 * instances with one of the provider values.
	 */
	@Data
	public static class ConsumerProvider {

		private ValueType type;

		private String consumerService;

		private String providerService;

		private Set<String> consumerValues;

		private Set<String> providerValues;
	}

	/**
	 * Weights of a provider's versions or regions for a consumer; a blank consumer means any.
	 */
	@Data
	public static class Weight {

		private ValueType type;

		private String consumerService;

		private String providerService;

		/**
		 * Maps a version or region to its weight, such as "1.0" to 90.
		 */
		private Map<String, Integer> values;
	}

}
