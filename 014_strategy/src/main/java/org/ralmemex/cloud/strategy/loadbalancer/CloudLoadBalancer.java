/*
 * Reactive Spring Cloud load balancer for one service id. choose takes the first instance list the
 * supplier emits and rebinds the caller's request attributes while it picks. It reports the pick
 * back to suppliers that track selections. The list is narrowed in two stages: discovery
 * strategies act as a veto, then ordered filters edit the list in place. Version weights are tried
 * first, then region weights, before round robin or a random pick. The position counter is the
 * only state shared across calls.
 */
package org.ralmemex.cloud.strategy.loadbalancer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.context.ServiceInstanceContext;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.filter.StrategyFilter;
import org.ralmemex.cloud.strategy.loadbalancer.strategy.DiscoveryStrategy;
import org.ralmemex.cloud.strategy.loadbalancer.weight.WeightRandomProcessor;
import org.ralmemex.cloud.strategy.utils.StrategyUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.RequestData;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.SelectedInstanceCallback;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

import reactor.core.publisher.Mono;

/**
 * 策略负载均衡器：保留每个发现策略接受的实例，按顺序执行策略过滤器，
 * 有版本或区域权重时按权重选择，否则轮询（起始位置为空时随机选择）.
 */
public class CloudLoadBalancer implements ReactorServiceInstanceLoadBalancer {

    /**
     * Supplies the per-call version and region weight strings.
     */
    private final BaseRequestStrategyContext baseRequestStrategyContext;
    private final WeightRandomProcessor<ServiceInstance> weightRandomProcessor;
    /**
     * Every strategy must accept an instance, so strategy order does not change the result.
     */
    private final List<DiscoveryStrategy> discoveryStrategies;
    private final List<StrategyFilter> strategyFilters;
    private final ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;
    private final String serviceId;
    /**
     * Round-robin counter shared by all calls; null means pick at random instead.
     */
    private final AtomicInteger position;

    /**
     * The registration context is taken for the caller's configuration; the pick does not read it,
     * the filters do through their own.
     */
    public CloudLoadBalancer(BaseRequestStrategyContext baseRequestStrategyContext,
                             RegistrationContext registrationContext,
                             WeightRandomProcessor<ServiceInstance> weightRandomProcessor,
                             Set<DiscoveryStrategy> discoveryStrategies,
                             Set<StrategyFilter> strategyFilters,
                             ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider,
                             String serviceId,
                             Integer seedPosition) {
        this.baseRequestStrategyContext = baseRequestStrategyContext;
        this.weightRandomProcessor = weightRandomProcessor;
        // A null strategy set means no veto, since allMatch over an empty stream is true and every
        // instance passes.
        this.discoveryStrategies = discoveryStrategies == null ? List.of() : new ArrayList<>(discoveryStrategies);
        this.strategyFilters = strategyFilters == null ? new ArrayList<>() : new ArrayList<>(strategyFilters);
        // A mutable copy, sorted in place by @Order or Ordered with the lowest value first. This
        // fixes the order in which filters trim the list.
        AnnotationAwareOrderComparator.sort(this.strategyFilters);
        this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
        this.serviceId = serviceId;
        // A null seed turns round robin off. Otherwise the first pick uses the seed plus one.
        this.position = seedPosition == null ? null : new AtomicInteger(seedPosition);
    }

    @Override
    public Mono<Response<ServiceInstance>> choose(Request request) {
        // With no supplier bean, the no-op supplier emits no list, and the returned Mono completes
        // without a response.
        ServiceInstanceListSupplier supplier = serviceInstanceListSupplierProvider.getIfAvailable(NoopServiceInstanceListSupplier::new);
        // The instances may arrive on another thread; the strategy reads the caller's request.
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // Only the first list the supplier emits is used for this call.
        return supplier.get(request).next().map(instances -> {
            RequestAttributes previous = RequestContextHolder.getRequestAttributes();
            // The caller's attributes are set for the pick and the thread's own are restored
            // afterwards, so a reused reactor thread does not keep another request's context.
            RequestContextHolder.setRequestAttributes(requestAttributes);
            try {
                Response<ServiceInstance> response = getInstanceResponse(request, instances);
                // Only a response with a server is reported back.
                if (supplier instanceof SelectedInstanceCallback callback && response.hasServer()) {
                    callback.selectedServiceInstance(response.getServer());
                }
                return response;
            } finally {
                RequestContextHolder.setRequestAttributes(previous);
            }
        });
    }

    private Response<ServiceInstance> getInstanceResponse(Request request, List<ServiceInstance> serviceInstances) {
        // Request data exists only with a RequestDataContext; otherwise strategies receive null.
        RequestData requestData = request.getContext() instanceof RequestDataContext context ? context.getClientRequest() : null;
        // Copied because this list is trimmed in place below.
        List<ServiceInstance> instances = new ArrayList<>(serviceInstances);
        // An instance stays only if every strategy accepts it. With strategies A and B, an
        // instance that A accepts and B rejects is removed.
        instances.removeIf(instance -> !discoveryStrategies.stream().allMatch(strategy -> strategy.apply(requestData, instance)));
        // Filters run in sorted order, each seeing what the earlier ones left.
        strategyFilters.forEach(filter -> filter.filter(instances, serviceId));
        // Everything was removed. EmptyResponse has no server, so the selection callback is
        // skipped.
        if (instances.isEmpty()) {
            return new EmptyResponse();
        }
        // Version weights take precedence. Region weights are tried only when the version weights
        // give no pick.
        ServiceInstance instance = chooseByWeight(instances, baseRequestStrategyContext.getVersionWeight(), ServiceInstanceContext::getVersion);
        if (instance == null) {
            instance = chooseByWeight(instances, baseRequestStrategyContext.getRegionWeight(), ServiceInstanceContext::getRegion);
        }
        if (instance == null) {
            // Masking the sign bit keeps the index non-negative after the counter wraps. At
            // 2147483647 the next increment gives -2147483648, which masks to 0, so with 3
            // instances the index is 0.
            int index = position == null ? ThreadLocalRandom.current().nextInt(instances.size())
                    : (position.incrementAndGet() & Integer.MAX_VALUE) % instances.size();
            instance = instances.get(index);
        }
        return new DefaultResponse(instance);
    }

    /**
     * Picks by the weight the call gives the instance's version or region; null when the call gives
     * no weight for this service or none of the instances.
     */
    private ServiceInstance chooseByWeight(List<ServiceInstance> instances, String weight, Function<ServiceInstance, String> key) {
        // Takes this service's entry from the per-call weight string. Without an entry there is no
        // weighting.
        String serviceWeight = StrategyUtils.getServiceMapValue(weight, serviceId);
        if (StringUtils.isBlank(serviceWeight)) {
            return null;
        }
        Map<String, Integer> weightMap = StrategyUtils.getWeightMap(serviceWeight);
        List<Pair<ServiceInstance, Integer>> weighted = new ArrayList<>();
        // An instance whose key is missing from the weight map gets 0. With weights for versions
        // 1.0 and 1.1 only, an instance of version 1.2 gets 0.
        instances.forEach(instance -> weighted.add(new ImmutablePair<>(instance, weightMap.getOrDefault(key.apply(instance), 0))));
        // A null result sends the caller on to the next fallback. The array processor returns null
        // when no weight is positive.
        return weightRandomProcessor.random(weighted);
    }
}
