/*
 * Starts a small non-web application for each test, with a simple discovery client and two
 * LoadBalancerEvent beans, then asks the per-service load balancer for instances. The checks show
 * that the events filter each choice and that the round robin and random strategies pick only
 * among the instances that remain. They also show that a request-specific filter does not shrink
 * the cached list that later requests see.
 */
package org.ralmemex.cloud.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.ralmemex.cloud.TestRegistration;
import org.ralmemex.cloud.discovery.event.LoadBalancerEvent;
import org.ralmemex.cloud.discovery.loadbalancer.RandomCloudLoadBalancer;
import org.ralmemex.cloud.discovery.loadbalancer.RoundRobinCloudLoadBalancer;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.loadbalancer.RequestData;
import org.springframework.cloud.client.loadbalancer.RequestDataContext;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.cloud.loadbalancer.cache.LoadBalancerCacheProperties;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

class CloudLoadBalancerTest {

    /**
     * backend has a, b and c, with c marked drop; gone has a single instance, also marked drop.
     * After dropMarked, backend leaves a and b, and gone leaves nothing.
     */
    private static final String[] INSTANCES = {
            "spring.application.name=demo",
            "spring.cloud.gateway.enabled=false",
            "cattle.cloud.loadbalancer.enabled=true",
            "spring.cloud.discovery.client.simple.instances.backend[0].uri=http://a:1",
            "spring.cloud.discovery.client.simple.instances.backend[1].uri=http://b:1",
            "spring.cloud.discovery.client.simple.instances.backend[2].uri=http://c:1",
            "spring.cloud.discovery.client.simple.instances.backend[2].metadata.drop=yes",
            "spring.cloud.discovery.client.simple.instances.gone[0].uri=http://d:1",
            "spring.cloud.discovery.client.simple.instances.gone[0].metadata.drop=yes",
    };

    @Test
    void roundRobinCyclesOverWhatTheEventsLeave() {
        // The time to live is set while cache keeps its default of false, to check that the value
        // is not copied.
        try (ConfigurableApplicationContext context = start("cattle.cloud.loadbalancer.time-to-live=30")) {
            ReactorServiceInstanceLoadBalancer balancer = balancer(context, "backend");
            // No strategy property is set, so round robin is expected.
            assertThat(balancer).isInstanceOf(RoundRobinCloudLoadBalancer.class);
            // caching is off, so the load balancer's own cache settings stay
            assertThat(context.getBean(LoadBalancerCacheProperties.class).getTtl()).hasSeconds(35);
            List<String> hosts = new ArrayList<>();
            // Four picks over the two remaining hosts alternate, giving a, b, a, b or b, a, b, a
            // depending on the starting position.
            for (int i = 0; i < 4; i++) {
                hosts.add(choose(balancer).getServer().getHost());
            }
            assertThat(hosts).containsAnyOf("a", "b").doesNotContain("c");
            // Whichever host comes first, the second pick differs from it and the third repeats
            // it.
            assertThat(hosts.get(0)).isNotEqualTo(hosts.get(1)).isEqualTo(hosts.get(2));

            // A fully filtered service and a service with no configured instances both give an
            // empty response rather than an error.
            assertThat(choose(balancer(context, "gone")).hasServer()).isFalse();
            assertThat(choose(balancer(context, "unknown")).hasServer()).isFalse();
        }
    }

    @Test
    void randomPicksAmongWhatTheEventsLeave() {
        try (ConfigurableApplicationContext context = start("cattle.cloud.loadbalancer.strategy=random")) {
            ReactorServiceInstanceLoadBalancer balancer = balancer(context, "backend");
            assertThat(balancer).isInstanceOf(RandomCloudLoadBalancer.class);
            Set<String> hosts = new java.util.HashSet<>();
            // Fifty random picks from two hosts miss one of them with probability 2 × 0.5^50, so
            // in practice the set always holds both.
            for (int i = 0; i < 50; i++) {
                hosts.add(choose(balancer).getServer().getHost());
            }
            assertThat(hosts).containsExactlyInAnyOrder("a", "b");
        }
    }

    @Test
    void aFilteredRequestLeavesTheCachedListAsItWas() {
        try (ConfigurableApplicationContext context = start("cattle.cloud.loadbalancer.cache=true")) {
            ReactorServiceInstanceLoadBalancer balancer = balancer(context, "backend");
            HttpHeaders headers = new HttpHeaders();
            headers.add("x-only-a", "yes");
            // RequestData takes the method, URL, headers, cookies and attributes; x-only-a is the
            // header that onlyAWhenAsked looks for.
            RequestData onlyA = new RequestData(HttpMethod.GET, URI.create("http://backend/"), headers, null, Map.of());
            // With the header present, only a survives the events.
            assertThat(balancer.choose(new DefaultRequest<>(new RequestDataContext(onlyA))).block().getServer().getHost()).isEqualTo("a");
            Set<String> hosts = new java.util.HashSet<>();
            // Later requests without the header must still see b; had the filter removed b from
            // the cached list, only a would come back.
            for (int i = 0; i < 4; i++) {
                hosts.add(choose(balancer).getServer().getHost());
            }
            assertThat(hosts).containsExactlyInAnyOrder("a", "b");
        }
    }

    private static ConfigurableApplicationContext start(String... extra) {
        // The extra properties are applied after INSTANCES, separately for each test.
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE)
                .properties(INSTANCES).properties(extra).run();
    }

    private static ReactorServiceInstanceLoadBalancer balancer(ConfigurableApplicationContext context, String serviceId) {
        // The factory keeps a child context for each service id, so this returns the balancer
        // built for that service.
        return context.getBean(LoadBalancerClientFactory.class).getInstance(serviceId, ReactorServiceInstanceLoadBalancer.class);
    }

    private static Response<ServiceInstance> choose(ReactorServiceInstanceLoadBalancer balancer) {
        // A request with no context carries no headers, so onlyAWhenAsked does not filter.
        return balancer.choose(new DefaultRequest<>()).block();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        LoadBalancerEvent dropMarked() {
            // Removes entries in place, so the list handed to the events must be mutable.
            return (requestData, serviceId, instances) -> instances.removeIf(instance -> instance.getMetadata().containsKey("drop"));
        }

        @Bean
        LoadBalancerEvent onlyAWhenAsked() {
            return (requestData, serviceId, instances) -> {
                // Requests without request data, or without the header, pass through unfiltered.
                if (requestData != null && requestData.getHeaders().containsKey("x-only-a")) {
                    instances.removeIf(instance -> !"a".equals(instance.getHost()));
                }
            };
        }

        @Bean
        Registration registration() {
            // Supplies the local registration, with service id demo and no metadata.
            return TestRegistration.of("demo", Map.of());
        }
    }
}
