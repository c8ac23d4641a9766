package org.ralmemex.cloud.rule.discovery.strategy.constants;

/**
 * 类型：版本、区域、地址、版本权重、区域权重
 */
public enum StrategyRouteType {

	/**
	 * 版本
	 */
	Version,

	/**
	 * 区域
	 */
	Region,

	/**
	 * 地址
	 */
	Address,

	/**
	 * 版本权重
	 */
	VersionWeight,

	/**
	 * 区域权重
	 */
	RegionWeight

}
