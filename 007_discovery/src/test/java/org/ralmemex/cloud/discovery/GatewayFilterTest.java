package org.ralmemex.cloud.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.context.annotation.Import;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.reactive.function.client.WebClient;

@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
        "spring.main.web-application-type=reactive",
        "spring.cloud.gateway.routes[0].id=backend",
        "spring.cloud.gateway.routes[0].uri=lb://backend",
        "spring.cloud.gateway.routes[0].predicates[0]=Path=/ok",
})
class GatewayFilterTest {

    // Static because it must exist before the Spring context starts.
    private static HttpServer server;

    private static final List<String> EVENTS = TestSupport.EVENTS;

    @LocalServerPort
    private int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Started before the context so that the backend URI below can use its port.
        server = TestSupport.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @DynamicPropertySource
    static void instances(DynamicPropertyRegistry registry) {
        registry.add("spring.cloud.discovery.client.simple.instances.backend[0].uri",
                () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Test
    void pluginsRunAroundRoutedExchange() {
        // The request goes to the gateway's own port, not to the backend.
        String body = WebClient.create("http://127.0.0.1:" + port).get().uri("/ok").retrieve().bodyToMono(String.class).block();
        assertThat(body).isEqualTo("ok");
        // Recording may finish after the body arrives, so the check waits; POST carries the
        // backend server's port.
        Awaitility.await().untilAsserted(() -> assertThat(EVENTS)
                .containsExactly("PRE backend demo", "POST 200 " + server.getAddress().getPort(), "FINALLY"));
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(TestSupport.Beans.class)
    static class Application {
    }
}
