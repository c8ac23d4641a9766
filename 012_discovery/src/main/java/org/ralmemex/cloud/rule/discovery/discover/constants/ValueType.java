package org.ralmemex.cloud.rule.discovery.discover.constants;

/**
 * 类型： 版本或区域
 */
public enum ValueType {

	/**
	 * 版本
	 */
	Version,

	/**
	 * 区域
	 */
	Region;

}
