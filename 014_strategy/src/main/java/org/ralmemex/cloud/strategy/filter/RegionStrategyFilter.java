/*
 * Narrows candidates by region, using the route value that the request context holds for the
 * target service and falling back to transfer or failover regions. With no route, a transfer value
 * is required when transfer is enabled, and instances outside it are removed; if transfer is off,
 * nothing changes. With a route, instances are filtered by it unless failover is enabled and none
 * of them match. In that case active instances are dropped, and the rest are limited to the
 * failover region when one is set.
 */
package org.ralmemex.cloud.strategy.filter;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.context.ServiceInstanceContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.matcher.PlatformMatcher;
import org.ralmemex.cloud.strategy.utils.StrategyUtils;
import org.ralmemex.exception.CommonRuntimeException;
import org.springframework.cloud.client.ServiceInstance;

public class RegionStrategyFilter implements StrategyFilter {

  private BaseRequestStrategyContext baseRequestStrategyContext;

  private PlatformMatcher platformMatcher;

  private StrategyProperties strategyProperties;

  public RegionStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext, PlatformMatcher platformMatcher, StrategyProperties strategyProperties) {
    this.baseRequestStrategyContext = baseRequestStrategyContext;
    this.platformMatcher = platformMatcher;
    this.strategyProperties = strategyProperties;
  }

  @Override
  public void filter(List<ServiceInstance> serviceInstances, String serviceId) {
    String region = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getRegionRoute(), serviceId);
    if (StringUtils.isBlank(region)) {
      if (strategyProperties.isRegionTransferEnabled()) { //开启区域转移
        String regionTransfer = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getRegionTransfer(), serviceId);
        if (StringUtils.isBlank(regionTransfer)) {
          // When transfer is enabled but the transfer value is missing, the call aborts instead of
          // leaving the list unfiltered.
          throw new CommonRuntimeException("The Region Transfer value is missing");
        }
        filterServiceInstances(serviceInstances, regionTransfer);
      }
      return;
    }

    //区域容灾
    if (strategyProperties.isRegionFailoverEnabled() && !serviceInstances.stream().anyMatch(p -> platformMatcher.match(region, ServiceInstanceContext.getRegion(p)))) {
      // A blank failover value is allowed here; in that case only the removal of active instances
      // applies.
      String regionFailover = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getRegionFailover(), serviceId);
      Iterator<ServiceInstance> iterator = serviceInstances.iterator();
      while (iterator.hasNext()) {
        ServiceInstance serviceInstance = iterator.next();
        if (ServiceInstanceContext.isActive(serviceInstance)) { //容灾时移除活动实例
          iterator.remove();
          // The continue skips the region check for an instance that was just removed, since a
          // second iterator.remove() would throw IllegalStateException.
          continue;
        }
        if (StringUtils.isNotBlank(regionFailover) && !platformMatcher.match(regionFailover, ServiceInstanceContext.getRegion(serviceInstance))) {
          iterator.remove();
        }
      }
    } else {
      filterServiceInstances(serviceInstances, region);
    }
  }

  /**
   * The transfer path and the route path both use this method; the region pattern is passed to
   * PlatformMatcher.match first, then the instance region.
   */
  private void filterServiceInstances(List<ServiceInstance> serviceInstances, String region) {
    Iterator<ServiceInstance> iterator = serviceInstances.iterator();
    while (iterator.hasNext()) {
      ServiceInstance serviceInstance = iterator.next();
      if (!platformMatcher.match(region, ServiceInstanceContext.getRegion(serviceInstance))) {
        iterator.remove();
      }
    }
  }

  @Override
  public int getOrder() {
    return Integer.MIN_VALUE + 4;
  }
}
