/*
 * Applies zone affinity when it is enabled, narrowing candidates to instances in the same zone as
 * the local registration. If no instance shares that zone and zone failover is enabled, the
 * per-service failover zone from the request context filters the list instead. A blank failover
 * value leaves the list whole. Without failover, affinity removes every instance when none share
 * the zone, which leaves the list empty.
 */
package org.ralmemex.cloud.strategy.filter;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.context.ServiceInstanceContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.matcher.PlatformMatcher;
import org.ralmemex.cloud.strategy.utils.StrategyUtils;
import org.springframework.cloud.client.ServiceInstance;

public class ZoneStrategyFilter implements StrategyFilter {

  private BaseRequestStrategyContext baseRequestStrategyContext;

  private RegistrationContext registrationContext;

  private PlatformMatcher platformMatcher;

  private StrategyProperties strategyProperties;

  public ZoneStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext, RegistrationContext registrationContext, PlatformMatcher platformMatcher, StrategyProperties strategyProperties) {
    this.baseRequestStrategyContext = baseRequestStrategyContext;
    this.registrationContext = registrationContext;
    this.platformMatcher = platformMatcher;
    this.strategyProperties = strategyProperties;
  }

  @Override
  public void filter(List<ServiceInstance> serviceInstances, String serviceId) {
    if (!strategyProperties.isZoneAffinityEnabled()) return; //如果没有开启优先同可用区则忽略

    // The local zone may be null; StringUtils.equals then keeps only instances whose zone is also
    // null.
    String zone = registrationContext.getZone();
    if (!serviceInstances.stream().anyMatch(p -> StringUtils.equals(ServiceInstanceContext.getZone(p), zone)) && strategyProperties.isZoneFailoverEnabled()) { //如果实例中没有同可用区且开启可用区容灾
      String zoneFailover = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getZoneFailover(), serviceId);
      if (StringUtils.isNotBlank(zoneFailover)) {
        // Failover zones are pattern-matched through PlatformMatcher, whereas the affinity branch
        // below requires exact equality.
        Iterator<ServiceInstance> iterator = serviceInstances.iterator();
        while (iterator.hasNext()) {
          ServiceInstance serviceInstance = iterator.next();
          if (!platformMatcher.match(zoneFailover, ServiceInstanceContext.getZone(serviceInstance))) {
            iterator.remove();
          }
        }
      }
    } else {
      Iterator<ServiceInstance> iterator = serviceInstances.iterator();
      while (iterator.hasNext()) {
        ServiceInstance serviceInstance = iterator.next();
        if (!StringUtils.equals(ServiceInstanceContext.getZone(serviceInstance), zone)) {
          iterator.remove();
        }
      }
    }
  }

  @Override
  public int getOrder() {
    // This order value places it between the group and address filters.
    return Integer.MIN_VALUE + 2;
  }
}
