/*
 * Contract for narrowing a service's candidate instances in place, ordered through Spring's
 * Ordered.
 */
package org.ralmemex.cloud.strategy.filter;

import java.util.List;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.core.Ordered;

/**
 * 转发策略过滤器
 *
 */
public interface StrategyFilter extends Ordered {

  void filter(List<ServiceInstance> serviceInstances, String serviceId);
}
