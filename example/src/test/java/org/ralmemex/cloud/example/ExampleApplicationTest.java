package org.ralmemex.cloud.example;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Map;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.ralmemex.stubs.eureka.EurekaServerLauncher;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Smoke test of the README's start: the example comes up against the Eureka server in stubs/ and
 * answers with its own registration.
 */
class ExampleApplicationTest {

    @Test
    void startsAgainstTheEurekaServer() {
        // Both contexts are closed in reverse order of opening, so the example stops before the
        // Eureka server it registered with. Port 0 lets each bind a free port, which is read back
        // only after start.
        try (ConfigurableApplicationContext eureka = EurekaServerLauncher.start(0);
             ConfigurableApplicationContext example = new SpringApplicationBuilder(ExampleApplication.class)
                     .profiles("eureka")
                     // the Eureka server on the test class path brings Jersey; the client keeps its RestTemplate transport
                     .run("--server.port=0", "--eureka.client.jersey.enabled=false", "--VERSION=1.1",
                             "--cattle.cloud.discovery.eureka.address=defaultZone|http://127.0.0.1:" + port(eureka) + "/eureka/")) {
            // getForObject with the raw Map class gives an unchecked Map, and this suppression
            // covers assigning it to Map<String, String>.
            @SuppressWarnings("unchecked")
            Map<String, String> info = new RestTemplate().getForObject("http://127.0.0.1:" + port(example) + "/info", Map.class);
            // The version expected is the 1.1 passed as VERSION in the arguments above.
            assertThat(info).containsEntry("service", "example").containsEntry("version", "1.1").containsEntry("region", "east");
            // an exception no customizer takes is left to Spring: an unknown path answers 404
            assertThatThrownBy(() -> new RestTemplate().getForObject("http://127.0.0.1:" + port(example) + "/none", String.class))
                    .isInstanceOf(HttpClientErrorException.NotFound.class);
            // the instance is registered with the Eureka server in stubs/
            Awaitility.await().untilAsserted(() -> assertThat(example.getBean(DiscoveryClient.class).getInstances("example")).isNotEmpty());
        }
    }

    private static int port(ConfigurableApplicationContext context) {
        // The cast holds only for a web application context, and the port is the one actually
        // bound, not the 0 that was asked for.
        return ((WebServerApplicationContext) context).getWebServer().getPort();
    }
}
