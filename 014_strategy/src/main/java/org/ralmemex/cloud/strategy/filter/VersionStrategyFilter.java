/*
 * Narrows candidate instances by version, using the route, preference and failover values that the
 * request context holds per service id. With no route, the preference applies only when it is
 * enabled: a set preference keeps matching versions, and a blank one keeps the lowest sorted
 * version plus any "default" instances. With a route, instances are filtered by it, unless
 * failover is enabled and none of them match. In that case the failover version filters the list,
 * or, when the failover value is blank, stable mode may apply the lowest-version rule.
 */
package org.ralmemex.cloud.strategy.filter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.context.ServiceInstanceContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.matcher.PlatformMatcher;
import org.ralmemex.cloud.strategy.utils.StrategyUtils;
import org.springframework.cloud.client.ServiceInstance;

public class VersionStrategyFilter implements StrategyFilter {

  private BaseRequestStrategyContext baseRequestStrategyContext;

  private PlatformMatcher platformMatcher;

  private StrategyProperties strategyProperties;

  public VersionStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext, PlatformMatcher platformMatcher, StrategyProperties strategyProperties) {
    this.baseRequestStrategyContext = baseRequestStrategyContext;
    this.platformMatcher = platformMatcher;
    this.strategyProperties = strategyProperties;
  }

  @Override
  public void filter(List<ServiceInstance> serviceInstances, String serviceId) {
    String version = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getVersionRoute(), serviceId);
    if (StringUtils.isBlank(version)) { //如果没有版本路由，则按版本偏好过滤
      if (strategyProperties.isVersionPreferEnabled()) {
        String versionPrefer = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getVersionPrefer(), serviceId);
        if (StringUtils.isBlank(versionPrefer)) {
          filterContainVersion(serviceInstances);
        } else {
          filterVersion(serviceInstances, versionPrefer);
        }
      }
      return;
    }

    // With failover enabled and no instance matching the route, the failover version applies
    // instead; otherwise the route filters below.
    if (strategyProperties.isVersionFailoverEnabled()) {
      // The route is checked against the instances before filtering, so that a route nothing
      // matches cannot empty the list while failover is on.
      if (!serviceInstances.stream().anyMatch(p -> platformMatcher.match(version, ServiceInstanceContext.getVersion(p)))) {
        String versionFailover = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getVersionFailover(), serviceId);
        if (StringUtils.isBlank(versionFailover)) { //如果没有配置版本容灾但开启版本稳定，则按排序后的首个版本过滤
          if (strategyProperties.isVersionFailoverStableEnabled()) {
            filterContainVersion(serviceInstances);
          }
          // With failover on, no matching instance, no failover value and stable mode off, the
          // list is left whole.
          return;
        }
        filterVersion(serviceInstances, versionFailover);
        return;
      }
    }

    // This uses the same matching as filterVersion, applied to the route value.
    Iterator<ServiceInstance> iterator = serviceInstances.iterator();
    while (iterator.hasNext()) {
      ServiceInstance serviceInstance = iterator.next();
      if (!platformMatcher.match(version, ServiceInstanceContext.getVersion(serviceInstance))) {
        iterator.remove();
      }
    }
  }

  private void filterVersion(List<ServiceInstance> serviceInstances, String version) {
    Iterator<ServiceInstance> iterator = serviceInstances.iterator();
    while (iterator.hasNext()) {
      ServiceInstance serviceInstance = iterator.next();
      if (!platformMatcher.match(version, ServiceInstanceContext.getVersion(serviceInstance))) {
        iterator.remove();
      }
    }
  }

  /**
   * Keeps instances whose version is "default" or equals the smallest version in string order. For
   * example, with versions 1.1, 1.0 and 1.0, both 1.0 instances are kept and 1.1 is dropped.
   */
  private void filterContainVersion(List<ServiceInstance> serviceInstances) {
    List<String> versionList = assembleVersionList(serviceInstances);

    Iterator<ServiceInstance> iterator = serviceInstances.iterator();
    while (iterator.hasNext()) {
      ServiceInstance serviceInstance = iterator.next();
      String version = ServiceInstanceContext.getVersion(serviceInstance);
      if (!containVersion(versionList, version)) {
        iterator.remove();
      }
    }
  }

  private boolean containVersion(List<String> versionList, String version) {
    if (StringUtils.equals(version, "default")) {
      return true;
    } else if (versionList.size() <= 1) {
      return true;
    } else {
      // Instances reporting "default" still take part in the sort, so that value can be the
      // minimum; for example, "default" sorts before "v1".
      return versionList.get(0).equals(version);
    }
  }

  private List<String> assembleVersionList(List<ServiceInstance> serviceInstances) {
    List<String> versionList = new ArrayList<>();
    serviceInstances.forEach(p -> versionList.add(ServiceInstanceContext.getVersion(p)));
    // String.compareTo gives lexicographic order, so "10" sorts before "9".
    Collections.sort(versionList, (o1, o2) -> o1.compareTo(o2));
    return versionList;
  }

  @Override
  public int getOrder() {
    // This is the highest order value among these filters, so it sorts after the region filter.
    return Integer.MIN_VALUE + 5;
  }
}
