/*
 * Narrows the candidate list to instances whose host and port match the address route that the
 * request context holds for the target service. When failover is enabled and no instance matches
 * the route, the per-service failover address is used instead. If that value is also blank, the
 * list is kept as it is. Both paths call filterServiceInstances, which removes non-matching
 * entries in place.
 */
package org.ralmemex.cloud.strategy.filter;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.matcher.PlatformMatcher;
import org.ralmemex.cloud.strategy.utils.StrategyUtils;
import org.springframework.cloud.client.ServiceInstance;

public class AddressStrategyFilter implements StrategyFilter {

  private BaseRequestStrategyContext baseRequestStrategyContext;

  private PlatformMatcher platformMatcher;

  private StrategyProperties strategyProperties;

  public AddressStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext, PlatformMatcher platformMatcher, StrategyProperties strategyProperties) {
    this.baseRequestStrategyContext = baseRequestStrategyContext;
    this.platformMatcher = platformMatcher;
    this.strategyProperties = strategyProperties;
  }

  @Override
  public void filter(List<ServiceInstance> serviceInstances, String serviceId) {
    String address = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getAddressRoute(), serviceId);
    if (StringUtils.isBlank(address)) return; //如果没有地址策略，则忽略

    //地址容灾
    if (strategyProperties.isAddressFailoverEnabled() && !serviceInstances.stream().anyMatch(p -> platformMatcher.matchAddress(address, p.getHost(), p.getPort()))) {
      // This branch runs when failover is on and no instance matches the route, because filtering
      // by the route here would empty the list.
      String addressFailover = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getAddressFailover(), serviceId);
      if (StringUtils.isNotBlank(addressFailover)) {
        filterServiceInstances(serviceInstances, addressFailover);
      }
    } else {
      filterServiceInstances(serviceInstances, address);
    }
  }

  /**
   * Keeps only instances that match the given address pattern; the parameter receives either the
   * route value or the failover value.
   */
  private void filterServiceInstances(List<ServiceInstance> serviceInstances, String addressFailover) {
    Iterator<ServiceInstance> iterator = serviceInstances.iterator();
    while (iterator.hasNext()) {
      ServiceInstance serviceInstance = iterator.next();
      if (!platformMatcher.matchAddress(addressFailover, serviceInstance.getHost(), serviceInstance.getPort())) {
        iterator.remove();
      }
    }
  }

  @Override
  public int getOrder() {
    // This order value sorts after the blacklist, group and zone filters.
    return Integer.MIN_VALUE + 3;
  }
}
