/*
 * Keeps the routing, release, failover and blacklist settings for the running service in static
 * volatile fields. A rule property delivers a set of StrategyRule objects to a private listener.
 * The listener clears every field, picks the rule named for this service or else a blank-named
 * shared rule, and copies that rule's route strings and its Release, Failover and Blacklist parts.
 * The static getters read those fields, and each returns null when the relevant setting or its
 * enclosing part is absent. register2Property moves the listener to a different property source
 * under the listener's own lock.
 */
package org.ralmemex.cloud.rule.discovery.strategy;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.context.SpringContext;
import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.property.AbstractSimplePropertyListener;
import org.ralmemex.cloud.property.DynamicRuleProperty;
import org.ralmemex.cloud.property.RuleProperty;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StrategyRuleManager {

	private static final Logger logger = LoggerFactory.getLogger(StrategyRuleManager.class);

	private static volatile String versionRoute;

	private static volatile String regionRoute;

	private static volatile String addressRoute;

	private static volatile String versionWeightRoute;

	private static volatile String regionWeightRoute;

	private static volatile StrategyRule.Release release;

	private static volatile StrategyRule.Failover failover;

	private static volatile StrategyRule.Blacklist blacklist;

	private static final RulePropertyListener LISTENER = new RulePropertyListener();

	/**
	 * Starts as a DynamicRuleProperty with the listener attached by the static block, so updates
	 * are received before any register2Property call.
	 */
	private static RuleProperty<Set<StrategyRule>> currentProperty = new DynamicRuleProperty<>();

	static {
		currentProperty.addListener(LISTENER);
	}

	public static void register2Property(RuleProperty<Set<StrategyRule>> property) {
		// Uses the same monitor as the synchronized configUpdate, so switching sources cannot
		// interleave with an update. The old property loses the listener before the new one gets
		// it.
		synchronized (LISTENER) {
			logger.debug("[RegisterRuleManager] Registering new property to strategy rule manager");
			if (currentProperty != null) {
				currentProperty.removeListener(LISTENER);
			}
			property.addListener(LISTENER);
			currentProperty = property;
		}
	}

	private static class RulePropertyListener extends AbstractSimplePropertyListener<Set<StrategyRule>> {

		@Override
		public synchronized void configUpdate(Set<StrategyRule> value) {
			// Resetting all eight fields first means that a null set, or no matching rule, leaves
			// every getter returning null.
			versionRoute = null;
			regionRoute = null;
			addressRoute = null;

			versionWeightRoute = null;
			regionWeightRoute = null;

			release = null;
			failover = null;
			blacklist = null;
			if (value == null) {
				return;
			}
			loadStrategyConf(value);
		}

		/**
		 * 加载策略配置
		 * @param list
		 */
		private void loadStrategyConf(Set<StrategyRule> list) {
			// The service id is looked up from the RegistrationContext bean at each update, so the
			// Spring context must already be available.
			RegistrationContext registrationContext = SpringContext.get().getBeanFactory().getBean(RegistrationContext.class);
			String serviceId = registrationContext.getServiceId();

			// 策略信息，优先精确配置；精确配置无，则取公用配置
			Set<StrategyRule> strategyRules = list.stream()
					.filter(strategyRule -> serviceId.equals(strategyRule.getServiceName()) || StringUtils.isBlank(strategyRule.getServiceName()))
					.collect(Collectors.toSet());

			StrategyRule strategyRule = null;
			// An exact service-name match ends the search. Without one, the last blank-named rule
			// iterated is kept, and which blank rule that is depends on the unordered set.
			for (StrategyRule lStrategyRule : strategyRules) {
				strategyRule = lStrategyRule;
				if (serviceId.equals(lStrategyRule.getServiceName())) {
					break;
				}
			}

			// Values are copied as the chosen rule holds them, so a null part or route on that
			// rule stays null here.
			if (strategyRule != null) {

				versionRoute = strategyRule.getVersionRoute();
				regionRoute = strategyRule.getRegionRoute();
				addressRoute = strategyRule.getAddressRoute();

				versionWeightRoute = strategyRule.getVersionWeightRoute();
				regionWeightRoute = strategyRule.getRegionWeightRoute();

				release = strategyRule.getRelease();
				failover = strategyRule.getFailover();
				blacklist = strategyRule.getBlacklist();

			}
		}

	}

	/**
	 * 获取灰度自定义的header名集合
	 * @return
	 */
	public static List<String> getReleaseHeaderNames() {
		// Reads the volatile field once, so that the null check and getHeaders use the same
		// Release even if an update replaces it meanwhile.
		StrategyRule.Release release = StrategyRuleManager.release;
		Map<String, String> headers = release != null ? release.getHeaders() : null;
		// Returns a new list of the header names, or null when there is no release or it has no
		// header map.
		return headers != null ? headers.keySet().stream().collect(Collectors.toList()) : null;
	}

	/**
	 * 获取灰度headerName对应的headerValue
	 * @param name
	 * @return
	 */
	public static String getReleaseHeader(String name) {
		StrategyRule.Release release = StrategyRuleManager.release;
		Map<String, String> headers = release != null ? release.getHeaders() : null;
		// Null when there is no release, no header map, or no entry for name.
		return headers != null ? headers.get(name) : null;
	}

	/**
	 * 获取灰度bluegreen条件集合
	 * @return
	 */
	public static Set<StrategyRule.StrategyBlueGreenCondition> getBlueGreenConditions() {
		StrategyRule.Release release = StrategyRuleManager.release;
		return release != null ? release.getBlueGreenConditions() : null;
	}

	/**
	 * 获取灰度路由规则集合
	 * @return
	 */
	public static Set<StrategyRule.StrategyRoute> getRoutes() {
		StrategyRule.Release release = StrategyRuleManager.release;
		// The set is passed out as the Release holds it; it is not copied here.
		return release != null ? release.getRoutes() : null;
	}

	/**
	 * 获取灰度规则集合
	 * @return
	 */
	public static Set<StrategyRule.StrategyGrayCondition> getStrategyGrayConditions() {
		StrategyRule.Release release = StrategyRuleManager.release;
		return release != null ? release.getGrayConditions() : null;
	}

	/**
	 * 获取精确路由信息（版本）
	 * @return
	 */
	public static String getVersionRoute() {
		// Returned exactly as configured and not parsed here. It is null until a chosen rule
		// supplies it.
		return versionRoute;
	}

	/**
	 * 获取精确路由信息（区域）
	 * @return
	 */
	public static String getRegionRoute() {
		return regionRoute;
	}

	/**
	 * 获取精确路由信息（地址）
	 * @return
	 */
	public static String getAddressRoute() {
		return addressRoute;
	}

	/**
	 * 获取故障转移规则中的  精确转移地址
	 * @return
	 */
	public static String getAddressFailover() {
		// Reads the field once for the same reason as the release getters; the other failover
		// getters below follow this pattern.
		StrategyRule.Failover failover = StrategyRuleManager.failover;
		return failover != null ? failover.getAddressFailover() : null;
	}

	/**
	 * 获取黑名单规则中的  地址
	 * @return
	 */
	public static String getAddressBlacklist() {
		StrategyRule.Blacklist blacklist = StrategyRuleManager.blacklist;
		// Null when the chosen rule has no blacklist part or that part has no address.
		return blacklist != null ? blacklist.getAddress(): null;
	}

	/**
	 * 获取故障转移规则中的  精确转移区域
	 * @return
	 */
	public static String getRegionTransfer() {
		StrategyRule.Failover failover = StrategyRuleManager.failover;
		return failover != null ? failover.getRegionTransfer(): null;
	}

	/**
	 * 获取故障转移规则中的  区域转移
	 * @return
	 */
	public static String getRegionFailover() {
		StrategyRule.Failover failover = StrategyRuleManager.failover;
		return failover != null ? failover.getRegionFailover(): null;
	}

	/**
	 * 获取故障转移规则中的  可用区域转移
	 * @return
	 */
	public static String getZoneFailover() {
		StrategyRule.Failover failover = StrategyRuleManager.failover;
		return failover != null ? failover.getZoneFailover(): null;
	}

	/**
	 * 获取故障转移规则中的  版本优先
	 * @return
	 */
	public static String getVersionPrefer() {
		StrategyRule.Failover failover = StrategyRuleManager.failover;
		return failover != null ? failover.getVersionPrefer(): null;
	}

	/**
	 * 获取故障转移规则中的  可用版本转移
	 * @return
	 */
	public static String getVersionFailover() {
		StrategyRule.Failover failover = StrategyRuleManager.failover;
		return failover != null ? failover.getVersionFailover(): null;
	}

	/**
	 * 获取版本权重路由信息
	 * @return
	 */
	public static String getVersionWeightRoute() {
		// The weight route string is returned unparsed, like the exact routes above.
		return versionWeightRoute;
	}

	/**
	 * 获取区域权重路由信息
	 * @return
	 */
	public static String getRegionWeightRoute() {
		return regionWeightRoute;
	}

}
