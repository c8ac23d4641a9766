/*
 * Boots one full application against a local HTTP server from TestSupport and checks the discovery
 * wiring end to end. It covers discovery client events filtering instances, registry events
 * running before register, communicate timeouts on cloudRestTemplate, cache settings copied to
 * Spring Cloud, and plugin phases recorded around RestTemplate and WebClient calls. Plugins and
 * events append to the shared EVENTS list, which is cleared before each test so that each
 * assertion sees only its own call.
 */
package org.ralmemex.cloud.discovery;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.ralmemex.cloud.discovery.event.DiscoveryClientEvent;
import org.ralmemex.cloud.discovery.event.ServiceRegistryEvent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.cloud.loadbalancer.cache.LoadBalancerCacheProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Timeouts of 3 and 7 seconds must become 3000 and 7000 ms; dead points at port 1 on loopback,
 * where the connection is expected to fail.
 */
@SpringBootTest(properties = {
        "spring.application.name=demo",
        "spring.cloud.gateway.enabled=false",
        "cattle.cloud.communicate.connect-timeout=3",
        "cattle.cloud.communicate.read-timeout=7",
        "cattle.cloud.loadbalancer.cache=true",
        "cattle.cloud.loadbalancer.time-to-live=30",
        "cattle.cloud.loadbalancer.capacity=10",
        "spring.cloud.discovery.client.simple.instances.dead[0].uri=http://127.0.0.1:1",
})
class DiscoveryAutoConfigurationTest {

    private static HttpServer server;

    // Shared with TestSupport's beans and with other test classes, so it must be cleared between
    // tests.
    private static final List<String> EVENTS = TestSupport.EVENTS;

    @Autowired
    private DiscoveryClient discoveryClient;

    @Autowired
    private ServiceRegistry<Registration> serviceRegistry;

    @Autowired
    private Registration registration;

    @Autowired
    @Qualifier("cloudRestTemplate")
    private RestTemplate cloudRestTemplate;

    @Autowired
    private WebClient.Builder webClientBuilder;

    @Autowired
    @Qualifier("plainWebClientBuilder")
    private WebClient.Builder plainWebClientBuilder;

    @Autowired
    private LoadBalancerCacheProperties loadBalancerCacheProperties;

    @BeforeAll
    static void startServer() throws Exception {
        // Started before the context so that the property source below can read the server's port.
        server = TestSupport.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @DynamicPropertySource
    static void instances(DynamicPropertyRegistry registry) {
        String uri = "http://127.0.0.1:" + server.getAddress().getPort();
        // Both backend instances share the server's address; only the first carries drop, so the
        // event bean leaves one.
        registry.add("spring.cloud.discovery.client.simple.instances.backend[0].uri", () -> uri);
        registry.add("spring.cloud.discovery.client.simple.instances.backend[0].metadata.drop", () -> "yes");
        registry.add("spring.cloud.discovery.client.simple.instances.backend[1].uri", () -> uri);
    }

    @BeforeEach
    void clear() {
        EVENTS.clear();
    }

    @Test
    void discoveryClientEventsChangeInstancesOnly() {
        List<ServiceInstance> instances = discoveryClient.getInstances("backend");
        // One of the two instances survives, and it is the one without drop.
        assertThat(instances).hasSize(1);
        assertThat(instances.get(0).getMetadata()).doesNotContainKey("drop");
        // The service list is untouched: the events change only instance lists.
        assertThat(discoveryClient.getServices()).contains("backend", "dead");
    }

    @Test
    void serviceRegistryEventsRunBeforeRegister() {
        serviceRegistry.register(registration);
        // The event is recorded before the stub's register, which shows that the events run ahead
        // of the registry.
        assertThat(EVENTS).containsExactly("event demo", "register demo");
    }

    @Test
    void cloudRestTemplateTakesCommunicateTimeouts() {
        // Reads private fields by name from the request factory that the template was built with.
        Object requestFactory = ReflectionTestUtils.getField(cloudRestTemplate, "requestFactory");
        assertThat(ReflectionTestUtils.getField(requestFactory, "connectTimeout")).isEqualTo(3000);
        assertThat(ReflectionTestUtils.getField(requestFactory, "readTimeout")).isEqualTo(7000);
    }

    @Test
    void cacheSettingsAreCopiedWhenCachingIsOn() {
        // Values from cattle.cloud.loadbalancer reach LoadBalancerCacheProperties because cache is
        // true.
        assertThat(loadBalancerCacheProperties.getTtl()).hasSeconds(30);
        assertThat(loadBalancerCacheProperties.getCapacity()).isEqualTo(10);
    }

    @Test
    void pluginsRunAroundRestTemplateCalls() {
        assertThat(cloudRestTemplate.getForObject("http://backend/ok", String.class)).isEqualTo("ok");
        // PRE records the service id and the local service name, POST records the status and the
        // chosen target's port, and FINALLY comes last.
        assertThat(EVENTS).containsExactly("PRE backend demo", "POST 200 " + server.getAddress().getPort(), "FINALLY");

        EVENTS.clear();
        // Port 1 refuses the connection, so EXCEPTION takes the place of POST and FINALLY still
        // follows.
        assertThatThrownBy(() -> cloudRestTemplate.getForObject("http://dead/ok", String.class))
                .isInstanceOf(ResourceAccessException.class);
        assertThat(EVENTS).containsExactly("PRE dead demo", "EXCEPTION", "FINALLY");
    }

    @Test
    void pluginsRunAroundWebClientCalls() {
        // The @LoadBalanced builder resolves backend through the same discovery client and records
        // the same phases.
        assertThat(webClientBuilder.build().get().uri("http://backend/ok").retrieve().bodyToMono(String.class).block())
                .isEqualTo("ok");
        assertThat(EVENTS).containsExactly("PRE backend demo", "POST 200 " + server.getAddress().getPort(), "FINALLY");

        EVENTS.clear();
        // Any thrown error is accepted here.
        assertThatThrownBy(() -> webClientBuilder.build().get().uri("http://dead/ok").retrieve().bodyToMono(String.class).block())
                .isNotNull();
        // The phases may finish after block() returns, so the check waits until the list matches.
        Awaitility.await().untilAsserted(() -> assertThat(EVENTS).containsExactly("PRE dead demo", "EXCEPTION", "FINALLY"));
    }

    @Test
    void aCallThatWasNotLoadBalancedHasNoTarget() {
        // A load-balanced call runs first, so the next check also shows that no target lingers
        // from an earlier call.
        cloudRestTemplate.getForObject("http://backend/ok", String.class);
        EVENTS.clear();
        // A direct URL through the builder without @LoadBalanced: the service and target are
        // recorded as none, while the local name demo is still there.
        plainWebClientBuilder.build().get().uri("http://127.0.0.1:" + server.getAddress().getPort() + "/ok")
                .retrieve().bodyToMono(String.class).block();
        assertThat(EVENTS).containsExactly("PRE none demo", "POST 200 none", "FINALLY");
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(TestSupport.Beans.class)
    static class Application {

        @Bean
        DiscoveryClientEvent dropMarkedInstances() {
            // Mutates the instance list in place; backend[0] is dropped here.
            return (serviceId, instances) -> instances.removeIf(instance -> instance.getMetadata().containsKey("drop"));
        }

        @Bean
        ServiceRegistryEvent recordRegistration() {
            // Records the service id so that its order against register can be checked.
            return registration -> EVENTS.add("event " + registration.getServiceId());
        }

        @Bean
        ServiceRegistry<Registration> serviceRegistry() {
            return new ServiceRegistry<>() {
                @Override
                public void register(Registration registration) {
                    EVENTS.add("register " + registration.getServiceId());
                }

                @Override
                public void deregister(Registration registration) {
                }

                @Override
                public void close() {
                }

                @Override
                public void setStatus(Registration registration, String status) {
                }

                @Override
                public <T> T getStatus(Registration registration) {
                    return null;
                }
            };
        }

        @Bean
        @LoadBalanced
        WebClient.Builder webClientBuilder() {
            return WebClient.builder();
        }

        @Bean
        WebClient.Builder plainWebClientBuilder() {
            return WebClient.builder();
        }
    }
}
