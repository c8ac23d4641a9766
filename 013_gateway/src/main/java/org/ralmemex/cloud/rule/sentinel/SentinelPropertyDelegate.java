/*
 * Wraps one Sentinel dynamic property. getProperty hands it out for rule managers to register on,
 * and updateValue pushes each new value to them.
 */
package org.ralmemex.cloud.rule.sentinel;

import com.alibaba.csp.sentinel.property.DynamicSentinelProperty;
import com.alibaba.csp.sentinel.property.SentinelProperty;

import org.ralmemex.cloud.config.property.PropertyDelegate;

/**
 * 以 Sentinel 属性为规则属性的代理，规则管理器注册到该属性后随数据源更新
 */
public class SentinelPropertyDelegate<T> implements PropertyDelegate<T> {

	/**
	 * Each delegate has its own property, so listeners on one never see another's updates.
	 */
	private final SentinelProperty<T> property = new DynamicSentinelProperty<>();

	@Override
	public Object getProperty() {
		return property;
	}

	@Override
	public void updateValue(T value) {
		property.updateValue(value);
	}

}
