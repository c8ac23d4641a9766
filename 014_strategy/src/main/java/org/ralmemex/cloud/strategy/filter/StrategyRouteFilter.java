package org.ralmemex.cloud.strategy.filter;

/**
 * Accessors for the per-request routing values; each string is later resolved per service id.
 */
public interface StrategyRouteFilter {

    /**
     * 版本路由
     *
     * @return 版本路由
     */
    String getVersionRoute();

    /**
     * 区域路由
     *
     * @return 区域路由
     */
    String getRegionRoute();

    /**
     * 地址路由
     *
     * @return 地址路由
     */
    String getAddressRoute();

    /**
     * 版本权重
     *
     * @return 版本权重
     */
    String getVersionWeight();

    /**
     * 区域权重
     *
     * @return 区域权重
     */
    String getRegionWeight();

    /**
     * 版本偏好
     *
     * @return 版本偏好
     */
    String getVersionPrefer();

    /**
     * 版本容灾
     *
     * @return 版本容灾
     */
    String getVersionFailover();

    /**
     * 区域转移
     *
     * @return 区域转移
     */
    String getRegionTransfer();

    /**
     * 区域容灾
     */
    String getRegionFailover();

    /**
     * 可用区容灾
     */
    String getZoneFailover();

    /**
     * 地址容灾
     */
    String getAddressFailover();

    /**
     * 地址黑名单
     *
     * @return 地址黑名单
     */
    String getAddressBlacklist();
}
