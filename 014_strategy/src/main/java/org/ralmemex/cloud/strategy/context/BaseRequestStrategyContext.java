package org.ralmemex.cloud.strategy.context;

import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.rule.discovery.strategy.StrategyRuleManager;
import org.ralmemex.cloud.strategy.constants.HeaderConstants;

/**
 * Request view over headers, cookies and parameters. For each strategy, a non-blank request header
 * overrides the configured value.
 */
public abstract class BaseRequestStrategyContext {

    /**
     * The Http requestStrategy headers.
     *
     * @return the enumeration
     */
    public abstract Enumeration<String> getHeaderNames();

    /**
     * Gets header.
     *
     * @param headerName the header name
     * @return the header
     */
    public abstract String getHeader(String headerName);

    /**
     * Gets cookie.
     *
     * @param cookieName the cookie name
     * @return the cookie
     */
    public abstract String getCookie(String cookieName);

    /**
     * Gets parameter.
     *
     * @param paramName the param name
     * @return the parameter
     */
    public abstract String getParameter(String paramName);

    /**
     * Gets version route.
     *
     * @return the version route
     */
    public String getVersionRoute() {
        // A header that is null, empty or whitespace-only counts as absent, so the strategy falls
        // back to StrategyContext rules.
        String versionRoute = getHeader(HeaderConstants.C_D_VERSION);
        if (StringUtils.isBlank(versionRoute)) {
            versionRoute = StrategyContext.getVersionRoute();
        }
        return versionRoute;
    }

    /**
     * Gets address route.
     *
     * @return the address route
     */
    public String getAddressRoute() {
        String addressRoute = getHeader(HeaderConstants.C_D_ADDRESS);
        if (StringUtils.isBlank(addressRoute)) {
            addressRoute = StrategyContext.getAddressRoute();
        }
        return addressRoute;
    }

    /**
     * Gets region route.
     *
     * @return the region route
     */
    public String getRegionRoute() {
        String regionRoute = getHeader(HeaderConstants.C_D_REGION);
        if (StringUtils.isBlank(regionRoute)) {
            regionRoute = StrategyContext.getRegionRoute();
        }
        return regionRoute;
    }

    /**
     * Gets address failover.
     *
     * @return the address failover
     */
    public String getAddressFailover() {
        // Failover, blacklist, transfer and prefer values fall back to static rule values from
        // StrategyRuleManager. Route and weight values instead fall back to StrategyContext, which
        // evaluates conditions.
        String addressFailover = getHeader(HeaderConstants.C_D_ADDRESS_FAILOVER);
        if (StringUtils.isBlank(addressFailover)) {
            addressFailover = StrategyRuleManager.getAddressFailover();
        }
        return addressFailover;
    }

    /**
     * Gets address blacklist.
     *
     * @return the address blacklist
     */
    public String getAddressBlacklist() {
        // A blank blacklist header does not clear the configured blacklist; the configured list
        // applies.
        String addressBlacklist = getHeader(HeaderConstants.C_D_ADDRESS_BLACKLIST);
        if (StringUtils.isBlank(addressBlacklist)) {
            addressBlacklist = StrategyRuleManager.getAddressBlacklist();
        }
        return addressBlacklist;
    }

    /**
     * Gets region transfer.
     *
     * @return the region transfer
     */
    public String getRegionTransfer() {
        String regionTransfer = getHeader(HeaderConstants.C_D_REGION_TRANSFER);
        if (StringUtils.isBlank(regionTransfer)) {
            regionTransfer = StrategyRuleManager.getRegionTransfer();
        }
        return regionTransfer;
    }

    /**
     * Gets region failover.
     *
     * @return the region failover
     */
    public String getRegionFailover() {
        String regionFailover = getHeader(HeaderConstants.C_D_REGION_FAILOVER);
        if (StringUtils.isBlank(regionFailover)) {
            regionFailover = StrategyRuleManager.getRegionFailover();
        }
        return regionFailover;
    }

    /**
     * Gets zone failover.
     *
     * @return the Zone failover
     */
    public String getZoneFailover() {
        String zoneFailover = getHeader(HeaderConstants.C_D_ZONE_FAILOVER);
        if (StringUtils.isBlank(zoneFailover)) {
            zoneFailover = StrategyRuleManager.getZoneFailover();
        }
        return zoneFailover;
    }

    /**
     * Gets version prefer.
     *
     * @return the version prefer
     */
    public String getVersionPrefer() {
        String versionPrefer = getHeader(HeaderConstants.C_D_VERSION_PREFER);
        if (StringUtils.isBlank(versionPrefer)) {
            versionPrefer = StrategyRuleManager.getVersionPrefer();
        }
        return versionPrefer;
    }

    /**
     * Gets version failover.
     *
     * @return the version failover
     */
    public String getVersionFailover() {
        String versionFailover = getHeader(HeaderConstants.C_D_VERSION_FAILOVER);
        if (StringUtils.isBlank(versionFailover)) {
            versionFailover = StrategyRuleManager.getVersionFailover();
        }
        return versionFailover;
    }

    /**
     * Gets version weight.
     *
     * @return the version weight
     */
    public String getVersionWeight() {
        // The header is expected in the key:value,key:value form described in HeaderConstants.
        String versionWeight = getHeader(HeaderConstants.C_D_VERSION_WEIGHT);
        if (StringUtils.isBlank(versionWeight)) {
            versionWeight = StrategyContext.getVersionWeight();
        }
        return versionWeight;
    }

    /**
     * Gets region weight.
     *
     * @return the region weight
     */
    public String getRegionWeight() {
        String regionWeight = getHeader(HeaderConstants.C_D_REGION_WEIGHT);
        if (StringUtils.isBlank(regionWeight)) {
            regionWeight = StrategyContext.getRegionWeight();
        }
        return regionWeight;
    }

}
