/*
 * Removes each candidate instance whose host and port match the address blacklist that the request
 * context holds for the target service, changing the caller's list in place. The blacklist string
 * is looked up by service id through StrategyUtils and passed to PlatformMatcher.matchAddress. A
 * blank value leaves the list untouched.
 */
package org.ralmemex.cloud.strategy.filter;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.matcher.PlatformMatcher;
import org.ralmemex.cloud.strategy.utils.StrategyUtils;
import org.springframework.cloud.client.ServiceInstance;

public class AddressBlacklistStrategyFilter implements StrategyFilter {

  private BaseRequestStrategyContext baseRequestStrategyContext;

  private PlatformMatcher platformMatcher;

  public AddressBlacklistStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext,
                                        PlatformMatcher platformMatcher) {
    this.baseRequestStrategyContext = baseRequestStrategyContext;
    this.platformMatcher = platformMatcher;
  }

  @Override
  public void filter(List<ServiceInstance> serviceInstances, String serviceId) {
    String addressBlacklist = StrategyUtils.getServiceMapValue(baseRequestStrategyContext.getAddressBlacklist(), serviceId);
    if (StringUtils.isBlank(addressBlacklist)) return; //如果没有地址黑名单，则忽略

    // An explicit iterator is needed so that matching instances can be removed from the caller's
    // list while it is being walked.
    Iterator<ServiceInstance> iterator = serviceInstances.iterator();
    while (iterator.hasNext()) {
      ServiceInstance serviceInstance = iterator.next();
      if (platformMatcher.matchAddress(addressBlacklist, serviceInstance.getHost(), serviceInstance.getPort())) {
        iterator.remove();
      }
    }
  }

  @Override
  public int getOrder() {
    // This is the lowest possible order value, which puts it first under Spring's Ordered sorting.
    return Integer.MIN_VALUE;
  }
}
