/*
 * Enforces consumer isolation. When the flag is enabled, it removes every candidate instance whose
 * group differs from the local registration group, but instances of type gateway are kept. The
 * flag is checked once per call. Each instance then goes through the gateway check and the group
 * check before it can be removed.
 */
package org.ralmemex.cloud.strategy.filter;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.context.ServiceInstanceContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.springframework.cloud.client.ServiceInstance;

public class GroupStrategyFilter implements StrategyFilter {

  private RegistrationContext registrationContext;

  private StrategyProperties strategyProperties;

  public GroupStrategyFilter(RegistrationContext registrationContext, StrategyProperties strategyProperties) {
    this.registrationContext = registrationContext;
    this.strategyProperties = strategyProperties;
  }

  @Override
  public void filter(List<ServiceInstance> serviceInstances, String serviceId) {
    if (!strategyProperties.isConsumerIsolationEnabled()) return;
    Iterator<ServiceInstance> iterator = serviceInstances.iterator();

    while (iterator.hasNext()) {
      ServiceInstance serviceInstance = iterator.next();
      // Each instance starts out as removable; either exemption below clears the flag, and only
      // instances still flagged are removed.
      boolean filter = true;

      String serviceType = ServiceInstanceContext.getServiceType(serviceInstance);
      if (StringUtils.equals("gateway", serviceType)) { //网关实例不做集群内外隔离检测
        filter = false;
      }

      if (filter) {
        String instanceGroup = ServiceInstanceContext.getGroup(serviceInstance);
        // StringUtils.equals treats two nulls as equal, so an instance without a group passes when
        // the local group is also null.
        String group = registrationContext.getGroup();
        if (StringUtils.equals(group, instanceGroup)) { //如果是同一个集群内则通过
          filter = false;
        }
      }

      if (filter) { //如果为true，则过滤和移除
        iterator.remove();
      }
    }
  }

  @Override
  public int getOrder() {
    return Integer.MIN_VALUE + 1;
  }
}
