/*
 * Connects Sentinel gateway rules to this program's configuration data sources. Two rule kinds are
 * declared by name: gateway flow rules and API group definitions, each paired with its own
 * property delegate. When a data source arrives, its name selects which Sentinel manager listens
 * to its property. The ObjectMapper setup lets API definitions that contain abstract predicate
 * items be read into concrete types. The names returned by getBeanInfos must match the ones
 * compared in registerProperty, or a source is silently left unregistered.
 */
package org.ralmemex.cloud.rule.sentinel.gateway;

import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiDefinition;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPathPredicateItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPredicateGroupItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPredicateItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.GatewayApiDefinitionManager;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;
import com.alibaba.csp.sentinel.property.SentinelProperty;
import com.fasterxml.jackson.core.Version;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import org.ralmemex.cloud.config.AbstractDataSource;
import org.ralmemex.cloud.rule.processor.RuleBeanInfo;
import org.ralmemex.cloud.rule.sentinel.AbstractSentinelRuleProcessor;
import org.ralmemex.cloud.rule.sentinel.SentinelPropertyDelegate;

/**
 * Sentinel网关规则处理器
 *
 */
public class SentinelGatewayRuleProcessor extends AbstractSentinelRuleProcessor {

	/**
	 * Data source name for gateway flow rules, shared by getBeanInfos and registerProperty.
	 */
	private static final String SENTINEL_GATEWAY_GW_FLOW = "gw-flow";

	private static final String SENTINEL_GATEWAY_GW_API_GROUP = "gw-api-group";

	/**
	 * Creates a new instance of {@link SentinelGatewayRuleProcessor}.
	 */
	public SentinelGatewayRuleProcessor() {
		super();
	}

	/**
	 * 获取规则Bean信息数组集合
	 *
	 * @return 规则Bean信息数组集合
	 */
	@Override
	public RuleBeanInfo[] getBeanInfos() {
		// Builds new descriptors and a fresh delegate on every call, so each rule kind gets its
		// own property holder.
		return new RuleBeanInfo[] {
				new RuleBeanInfo(SENTINEL_GATEWAY_GW_FLOW, GatewayFlowRule.class, new SentinelPropertyDelegate()),
				new RuleBeanInfo(SENTINEL_GATEWAY_GW_API_GROUP, ApiDefinition.class, new SentinelPropertyDelegate())
		};
	}

	/**
	 * 将底层配置项的值加载到规则中
	 *
	 * @param dataSource 从底层配置项获取值的数据源
	 */
	@Override
	public void registerProperty(AbstractDataSource<?> dataSource) {
		String name = dataSource.getName();
		// The cast throws ClassCastException if the delegate holds anything other than a
		// SentinelProperty.
		SentinelProperty sentinelProperty = (SentinelProperty) dataSource.getPropertyDelegate().getProperty();
		// Any name other than the two constants leaves the property unregistered without error.
		if (SENTINEL_GATEWAY_GW_FLOW.equals(name)) {
			GatewayRuleManager.register2Property(sentinelProperty);
		}
		else if (SENTINEL_GATEWAY_GW_API_GROUP.equals(name)) {
			GatewayApiDefinitionManager.register2Property(sentinelProperty);
		}
	}

	/**
	 * 初始化ObjectMapper，以便于解析数据源的值
	 *
	 * @param objectMapper objectMapper
	 */
	@Override
	public void initializeObjectMapper(ObjectMapper objectMapper) {
		ApiPredicateItemDeserializer deserializer = new ApiPredicateItemDeserializer();
		// Registers the two concrete ApiPredicateItem types under the keys pattern and items.
		deserializer.registerApiPredicateItem("pattern", ApiPathPredicateItem.class);
		deserializer.registerApiPredicateItem("items", ApiPredicateGroupItem.class);

		SimpleModule module = new SimpleModule("PolymorphicApiPredicateItemDeserializerModule",
				new Version(1, 0, 0, null, null, null));
		// Binds the deserializer to the ApiPredicateItem type, which Jackson cannot instantiate on
		// its own.
		module.addDeserializer(ApiPredicateItem.class, deserializer);

		objectMapper.registerModule(module);
	}

}
