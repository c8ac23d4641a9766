/*
 * Holds the registration limits for the running service in static volatile fields and answers
 * checks against them. A rule property pushes a set of RegisterRule objects to a private listener.
 * The listener clears the fields, picks the rule for this service, and copies that rule's cap,
 * filter type and host prefixes. checkCount and checkHost read those fields and allow everything
 * while no rule applies. register2Property moves the listener to a new property source.
 */
package org.ralmemex.cloud.rule.discovery.register;

import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.context.SpringContext;
import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.property.AbstractSimplePropertyListener;
import org.ralmemex.cloud.property.DynamicRuleProperty;
import org.ralmemex.cloud.property.RuleProperty;
import org.ralmemex.cloud.rule.discovery.constants.FilterType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegisterRuleManager {

	private static final Logger logger = LoggerFactory.getLogger(RegisterRuleManager.class);

	private static volatile Integer maxCount;

	private static volatile FilterType filterType;

	private static volatile Set<String> filterHostList;

	private static final RulePropertyListener LISTENER = new RulePropertyListener();

	/**
	 * Starts as a DynamicRuleProperty with the listener attached by the static block, so updates
	 * are received even if register2Property is never called.
	 */
	private static RuleProperty<Set<RegisterRule>> currentProperty = new DynamicRuleProperty<>();

	static {
		currentProperty.addListener(LISTENER);
	}

	public static void register2Property(RuleProperty<Set<RegisterRule>> property) {
		// Locks the same monitor as the synchronized configUpdate, so a property switch never runs
		// during an update.
		synchronized (LISTENER) {
			logger.debug("[RegisterRuleManager] Registering new property to register rule manager");
			// The listener is detached from the old property before it is attached to the new one,
			// so afterwards only the newest property can rewrite the fields.
			if (currentProperty != null) {
				currentProperty.removeListener(LISTENER);
			}
			property.addListener(LISTENER);
			currentProperty = property;
		}
	}

	private static class RulePropertyListener extends AbstractSimplePropertyListener<Set<RegisterRule>> {

		@Override
		public synchronized void configUpdate(Set<RegisterRule> value) {
			// Clearing before loading means that a null set, or a set with no rule for this
			// service, leaves every check unrestricted.
			maxCount = null;
			filterType = null;
			filterHostList = null;
			if (value == null) {
				return;
			}
			loadRegisterConf(value);
		}

		/**
		 * 加载注册配置
		 * @param list
		 */
		private void loadRegisterConf(Set<RegisterRule> list) {
			// Needs the Spring context to be ready, because the service id comes from the
			// RegistrationContext bean at each update.
			RegistrationContext registrationContext = SpringContext.get().getBeanFactory().getBean(RegistrationContext.class);
			String serviceId = registrationContext.getServiceId();

			// 注册信息，优先精确配置；精确配置无，则取公用配置
			Set<RegisterRule> registerRules = list
					.stream().filter(registerRule -> serviceId.equals(registerRule.getServiceName()) || StringUtils.isBlank(registerRule.getServiceName()))
					.collect(Collectors.toSet());

			RegisterRule registerRule = null;
			// A rule whose name equals the service id stops the loop. Otherwise the last
			// blank-named rule visited wins, and with several blank rules the choice follows the
			// unordered set's iteration.
			for (RegisterRule lRegisterRule : registerRules) {
				registerRule = lRegisterRule;
				if (serviceId.equals(lRegisterRule.getServiceName())) {
					break;
				}
			}

			if (registerRule != null) {
				maxCount = registerRule.getMaxCount();
				filterType = registerRule.getFilterType();
				filterHostList = registerRule.getFilterHostList();
			}
		}

	}

	/**
	 * 校验数量
	 * @param currentCount
	 * @return （maxCount大于currentCount，则合规）
	 */
	public static boolean checkCount(int currentCount) {
		// Read once, so an update on another thread cannot null it mid-call.
		Integer maxCount = RegisterRuleManager.maxCount;
		if (maxCount != null) {
			// True only when the cap is greater than the current count. For example, maxCount 3
			// accepts currentCount 2 but rejects 3.
			return maxCount.compareTo(currentCount) == 1;
		}
		return true;
	}

	/**
	 * 校验主机
	 * @param host
	 * @return （如果是白名单，则该地址在白名单为true;否则为false；如果是黑名单，则该地址在黑名单为false，否则为true；如果无限制，则为true）
	 */
	public static boolean checkHost(String host) {
		FilterType filterType = RegisterRuleManager.filterType;
		Set<String> filterHostList = RegisterRuleManager.filterHostList;
		if (filterType != null && filterHostList != null) {
			boolean match = filterHostList.stream().anyMatch(p -> host.startsWith(p));
			if (filterType == FilterType.WhiteList) {
				return match;
			}
			else if (filterType == FilterType.BlackList) {
				return !match;
			}
		}
		// Also reached for a filter type other than WhiteList or BlackList, which is treated as no
		// restriction.
		return true;
	}

}
