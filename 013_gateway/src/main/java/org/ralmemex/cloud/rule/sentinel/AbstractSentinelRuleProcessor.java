/*
 * Base for Sentinel rule processors. It fixes the rule type to Sentinel and takes the converter
 * bean choice from the discovery rule processor, so both kinds of rules parse their arrays alike.
 */
package org.ralmemex.cloud.rule.sentinel;

import org.ralmemex.cloud.constants.RuleType;
import org.ralmemex.cloud.rule.constants.DataType;
import org.ralmemex.cloud.rule.discovery.DiscoveryRuleProcessor;
import org.ralmemex.cloud.rule.processor.RuleProcessor;

/**
 * Sentinel规则处理器基类：规则数组由与服务发现规则相同的转换器读取
 */
public abstract class AbstractSentinelRuleProcessor implements RuleProcessor {

	@Override
	public RuleType getType() {
		return RuleType.Sentinel;
	}

	@Override
	public String getConverterFactoryBeanName(DataType dataType) {
		// A new DiscoveryRuleProcessor is built on each call and asked only for its bean name for
		// this data type.
		return new DiscoveryRuleProcessor().getConverterFactoryBeanName(dataType);
	}

}
