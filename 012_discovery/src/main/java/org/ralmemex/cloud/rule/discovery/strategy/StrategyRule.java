package org.ralmemex.cloud.rule.discovery.strategy;

import java.util.Map;
import java.util.Set;

import org.ralmemex.cloud.rule.discovery.strategy.constants.StrategyRouteType;

import lombok.Data;

/**
 * One entry of the strategy rule set. A blank serviceName makes the rule apply to any service, but
 * a rule naming the current service exactly takes precedence.
 */
@Data
public class StrategyRule {

	private String serviceName;

	private String versionRoute;

	private String regionRoute;

	private String addressRoute;

	/**
	 * Version weights for routing; a blank value means no weight route.
	 */
	private String versionWeightRoute;

	private String regionWeightRoute;

	private Release release;

	private Failover failover;

	private Blacklist blacklist;

	/**
	 * Conditional routing: the headers passed on, the blue-green and gray conditions, and the
	 * routes their ids name.
	 */
	@Data
	public static class Release {

		/**
		 * Header names and values passed on with the request; the names can be listed separately.
		 */
		private Map<String, String> headers;

		private Set<StrategyBlueGreenCondition> blueGreenConditions;

		private Set<StrategyGrayCondition> grayConditions;

		private Set<StrategyRoute> routes;
	}

	/**
	 * When its expression holds (or it has none), the route ids it names are used.
	 */
	@Data
	public static class StrategyBlueGreenCondition {

		private String expression;

		private String versionId;

		private String regionId;

		private String addressId;

		private String versionWeightId;

		private String regionWeightId;
	}

	/**
	 * When its expression holds (or it has none), a route is picked by the weights its ids give,
	 * in the form id:weight,id:weight.
	 */
	@Data
	public static class StrategyGrayCondition {

		private String expression;

		private String versionId;

		private String regionId;

		private String addressId;
	}

	/**
	 * A route that conditions refer to by id; value holds the route for its type.
	 */
	@Data
	public static class StrategyRoute {

		private String id;

		private StrategyRouteType type;

		private String value;
	}

	/**
	 * Fallback targets by address, region, zone or version, each kept as text, such as
	 * versionFailover "2.0".
	 */
	@Data
	public static class Failover {

		private String addressFailover;

		private String regionTransfer;

		private String regionFailover;

		private String zoneFailover;

		private String versionPrefer;

		private String versionFailover;
	}

	@Data
	public static class Blacklist {

		private String address;
	}

}
