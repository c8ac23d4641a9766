/*
 * Header names that carry routing and instance details on a request, every one built from the same
 * "c-d-" prefix. BaseRequestStrategyContext reads the route, failover, blacklist, transfer, prefer
 * and weight headers through getHeader. When one of them is blank, it falls back to
 * StrategyContext or StrategyRuleManager, so a header value always takes precedence over a
 * configured rule. The javadoc on some entries gives the expected value shape, such as
 * comma-separated lists or "key:value" pairs.
 */
package org.ralmemex.cloud.strategy.constants;

public class HeaderConstants {

    /**
     * Every constant below is this prefix plus a suffix, so changing it renames all of the headers
     * together, including those read by BaseRequestStrategyContext.
     */
    public static final String C_D_PREFIX = "c-d-";
    /**
     * 实例类型
     */
    public static final String C_D_SERVICE_TYPE = C_D_PREFIX + "service-type";
    /**
     * 实例地址，uri
     */
    public static final String C_D_SERVICE_ADDRESS = C_D_PREFIX + "service-address";
    /**
     * 实例id
     */
    public static final String C_D_SERVICE_ID = C_D_PREFIX + "service-id";
    /**
     * 实例版本
     */
    public static final String C_D_SERVICE_VERSION = C_D_PREFIX + "service-version";
    /**
     * 实例区域
     */
    public static final String C_D_SERVICE_REGION = C_D_PREFIX + "service-region";
    /**
     * 实例分区
     */
    public static final String C_D_SERVICE_ZONE = C_D_PREFIX + "service-zone";
    /**
     * 版本路由
     */
    public static final String C_D_VERSION = C_D_PREFIX + "version";
    /**
     * 区域路由
     */
    public static final String C_D_REGION = C_D_PREFIX + "region";
    /**
     * 地址路由：异地调用
     */
    public static final String C_D_ADDRESS = C_D_PREFIX + "address";
    /**
     * 地址黑名单：如果实例地址存在，那么不允许请求到该地址
     */
    public static final String C_D_ADDRESS_BLACKLIST = C_D_PREFIX + "address-blacklist";
    /**
     * 版本灰度路由权重，map格式：key:value,key:value
     */
    public static final String C_D_VERSION_WEIGHT = C_D_PREFIX + "version-weight";
    /**
     * 请求区域权重，map格式：key:value,key:value
     */
    public static final String C_D_REGION_WEIGHT = C_D_PREFIX + "region-weight";
    /**
     * 版本优先调用：当版本提供的实例不可用时，优先使用指定的版本的实例进行调用
     */
    public static final String C_D_VERSION_PREFER = C_D_PREFIX + "version-prefer";
    /**
     * 版本切换策略：当版本提供的实例不可用时，调用其他服务版本，list格式：version,version,version
     */
    public static final String C_D_VERSION_FAILOVER = C_D_PREFIX + "version-failover";
    /**
     * 地址切换策略：当地址提供的实例不可用时，调用其他地址提供的实例，list格式：address,address,address
     */
    public static final String C_D_ADDRESS_FAILOVER = C_D_PREFIX + "address-failover";
    /**
     * 请求分区切换
     */
    public static final String C_D_ZONE_FAILOVER = C_D_PREFIX + "zone-failover";
    /**
     * 区域切换策略：当区域提供的实例不可用时，优先使用其他服务区域的实例，list格式：region,region,region
     */
    public static final String C_D_REGION_FAILOVER = C_D_PREFIX + "region-failover";
    /**
     * 请求区域转发
     */
    public static final String C_D_REGION_TRANSFER = C_D_PREFIX + "region-transfer";
    /**
     * 服务分组
     */
    public static final String C_D_SERVICE_GROUP = C_D_PREFIX + "group";

}
