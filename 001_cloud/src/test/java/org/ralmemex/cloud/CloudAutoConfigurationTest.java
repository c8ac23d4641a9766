/*
 * Boots the auto-configuration against a local HTTP server and checks the beans it provides: the
 * sync and async event buses, registration fields with their defaults, the instance metadata
 * readers, and the load-balanced cloud RestTemplate with its short timeout. The server starts
 * before the Spring context so its random port can be published as the simple discovery client's
 * instance of backend. The tests then call that server only by the name backend.
 */
package org.ralmemex.cloud;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.google.common.eventbus.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.context.ServiceInstanceContext;
import org.ralmemex.cloud.event.CloudEventWrapper;
import org.ralmemex.eventbus.core.EventBusControllerFactory;
import org.ralmemex.utils.spring.RestTemplateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.annotation.Bean;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.RestTemplate;

/**
 * The timeout is set to 1; the /slow handler's three-second sleep must exceed it for the timeout
 * test to fail as expected.
 */
@SpringBootTest(properties = "cattle.cloud.commons.rest-template-timeout=1")
class CloudAutoConfigurationTest {

    private static HttpServer server;

    @Autowired
    private CloudEventWrapper cloudEventWrapper;

    @Autowired
    private EventBusControllerFactory eventBusControllerFactory;

    @Autowired
    private RegistrationContext registrationContext;

    @Autowired
    @Qualifier("cloudRestTemplate")
    private RestTemplate cloudRestTemplate;

    @Autowired
    private RestTemplateUtils cloudRestTemplateUtils;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which instances() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // Answers only after three seconds, with an empty body (length -1), to outlast the
        // configured timeout.
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    /**
     * The supplier is read when the context resolves the property, by which time startServer has
     * bound the port.
     */
    @DynamicPropertySource
    static void instances(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.discovery.client.simple.instances.backend[0].uri",
                () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    void publishesSyncBeforeReturnAndAsyncLater() {
        List<Object> seen = new CopyOnWriteArrayList<>();
        // Registered on both buses, so the list shows which publish reached it and in what order.
        Object subscriber = new Object() {
            @Subscribe
            public void on(String event) {
                seen.add(event);
            }
        };
        eventBusControllerFactory.getSyncController().register(subscriber);
        eventBusControllerFactory.getAsyncController().register(subscriber);

        // syncPublish must deliver before returning, so the list is checked without waiting.
        cloudEventWrapper.syncPublish("sync");
        assertThat(seen).containsExactly("sync");

        cloudEventWrapper.asyncPublish("async");
        // The async event arrives on another thread, so Awaitility polls until both are present,
        // in order.
        Awaitility.await().untilAsserted(() -> assertThat(seen).containsExactly("sync", "async"));
    }

    @Test
    void readsRegistrationWithDefaults() {
        // Values trace to the Registration bean in Application: service id demo, host and port
        // from TestRegistration, version and region from its metadata; zone, group and serviceType
        // fall back to default, default and unknown.
        assertThat(registrationContext.getServiceId()).isEqualTo("demo");
        assertThat(registrationContext.getHost()).isEqualTo("127.0.0.1");
        assertThat(registrationContext.getPort()).isEqualTo(8080);
        assertThat(registrationContext.getVersion()).isEqualTo("1.1");
        assertThat(registrationContext.getRegion()).isEqualTo("east");
        assertThat(registrationContext.getZone()).isEqualTo("default");
        assertThat(registrationContext.getGroup()).isEqualTo("default");
        assertThat(registrationContext.getServiceType()).isEqualTo("unknown");
        assertThat(registrationContext.getMetadataValue("region")).isEqualTo("east");
        // A key missing from the metadata reads as null.
        assertThat(registrationContext.getMetadataValue("absent")).isNull();
    }

    @Test
    void readsInstanceMetadata() {
        // The active instance carries active and zone entries; plain has no metadata at all.
        DefaultServiceInstance active = new DefaultServiceInstance("a", "svc", "h", 1, false, Map.of("active", "yes", "zone", "z1"));
        DefaultServiceInstance plain = new DefaultServiceInstance("b", "svc", "h", 1, false, Map.of());
        assertThat(ServiceInstanceContext.isActive(active)).isTrue();
        assertThat(ServiceInstanceContext.isActive(plain)).isFalse();
        assertThat(ServiceInstanceContext.getZone(active)).isEqualTo("z1");
        // Without metadata, version falls back to default while serviceType stays null.
        assertThat(ServiceInstanceContext.getVersion(plain)).isEqualTo("default");
        assertThat(ServiceInstanceContext.getServiceType(plain)).isNull();
    }

    @Test
    void cloudRestTemplateIsLoadBalancedWithItsTimeout() {
        // backend is resolved through discovery to the local server, proving the template is load
        // balanced.
        assertThat(cloudRestTemplate.getForObject("http://backend/ok", String.class)).isEqualTo("ok");
        // The slow handler outlasts the timeout, which surfaces as ResourceAccessException.
        assertThatThrownBy(() -> cloudRestTemplate.getForObject("http://backend/slow", String.class))
                .isInstanceOf(ResourceAccessException.class);
        // The utility wraps the very same template bean.
        assertThat(cloudRestTemplateUtils.getRestTemplate()).isSameAs(cloudRestTemplate);
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {

        /**
         * Provides the local registration the registration context reads, with version and region
         * in its metadata.
         */
        @Bean
        Registration registration() {
            return TestRegistration.of("demo", Map.of("version", "1.1", "region", "east"));
        }
    }
}
