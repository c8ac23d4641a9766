/*
 * Boots Spring Boot apps with the Eureka client configured through cattle.cloud.discovery.eureka.
 * The tests check that the settings land on EurekaClientConfigBean and EurekaInstanceConfigBean,
 * that an address without a zone stops startup with a CattleException somewhere in the cause
 * chain, and that a real registration against a server from EurekaServerLauncher drives the
 * listener hooks in a fixed order. The beans in Application fill the static EVENTS list, and only
 * the registration test clears and reads it.
 */
package org.ralmemex.cloud.discovery.eureka;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.ralmemex.cloud.discovery.event.ServiceRegistryEvent;
import org.ralmemex.cloud.discovery.register.listener.RegisterListenerExecutor;
import org.ralmemex.exception.CattleException;
import org.ralmemex.stubs.eureka.EurekaServerLauncher;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.cloud.client.serviceregistry.ServiceRegistry;
import org.springframework.cloud.netflix.eureka.EurekaClientConfigBean;
import org.springframework.cloud.netflix.eureka.EurekaInstanceConfigBean;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

class EurekaDiscoveryTest {

    /**
     * The bean callbacks in Application and the assertions share this list. A copy-on-write list
     * lets callbacks on other threads append while a test reads it.
     */
    private static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    @Test
    void settingsAreCopiedOntoTheEurekaClient() {
        // Each address entry is written zone|url, and entries are separated by commas. Each entry
        // becomes one serviceUrl entry keyed by its zone. With no web server, no port is needed.
        try (ConfigurableApplicationContext context = start(WebApplicationType.NONE,
                "cattle.cloud.discovery.eureka.address=z1|http://127.0.0.1:1/eureka/,z2|http://127.0.0.1:2/eureka/",
                "cattle.cloud.discovery.eureka.register-enabled=false",
                "cattle.cloud.discovery.eureka.fetch-registry=false",
                "cattle.cloud.discovery.version=1.2",
                "cattle.cloud.discovery.metadata.content.team=core",
                "server.servlet.context-path=/api")) {
            EurekaClientConfigBean client = context.getBean(EurekaClientConfigBean.class);
            assertThat(client.getServiceUrl()).containsEntry("z1", "http://127.0.0.1:1/eureka/")
                    .containsEntry("z2", "http://127.0.0.1:2/eureka/");
            assertThat(client.shouldRegisterWithEureka()).isFalse();
            assertThat(client.shouldFetchRegistry()).isFalse();
            // The instance metadata combines the custom content entry, the discovery version, the
            // application name taken from spring.application.name, and the servlet context path.
            assertThat(context.getBean(EurekaInstanceConfigBean.class).getMetadataMap()).containsEntry("team", "core")
                    .containsEntry("version", "1.2").containsEntry("application-name", "demo").containsEntry("context-path", "/api");
        }
    }

    @Test
    void addressWithoutZoneIsRefused() {
        // close is chained only so that a context that does start is released. When run throws,
        // close is never reached, and catchThrowable keeps the startup failure.
        Throwable failure = catchThrowable(() -> start(WebApplicationType.NONE,
                "cattle.cloud.discovery.eureka.address=http://127.0.0.1:1/eureka/").close());
        // Spring wraps the failure in bean-creation exceptions, so the whole cause chain is
        // searched rather than the top exception.
        assertThat(ExceptionUtils.getThrowableList(failure)).hasAtLeastOneElementOfType(CattleException.class);
    }

    @Test
    void registersWithTheEurekaServerAndTellsTheListeners() {
        // Earlier contexts in this class use the same beans and may already have appended entries.
        // Clearing the list keeps the exact-order check below valid.
        EVENTS.clear();
        try (ConfigurableApplicationContext server = EurekaServerLauncher.start(0)) {
            // The server was started on port 0, so its real port is read back to build the client
            // address.
            int port = ((WebServerApplicationContext) server).getWebServer().getPort();
            // A servlet app on a free port is started so that the instance can register. A
            // one-second fetch interval makes the new instance show up sooner in the wait below.
            ConfigurableApplicationContext context = start(WebApplicationType.SERVLET,
                    "server.port=0",
                    "cattle.cloud.discovery.eureka.address=defaultZone|http://127.0.0.1:" + port + "/eureka/",
                    "eureka.client.registry-fetch-interval-seconds=1",
                    "eureka.instance.prefer-ip-address=true");
            try {
                // The wait ends once the client's fetched registry lists "demo", which proves the
                // registration round trip. Awaitility's default timeout bounds the wait.
                Awaitility.await().untilAsserted(() -> assertThat(context.getBean(DiscoveryClient.class).getInstances("demo")).isNotEmpty());
                @SuppressWarnings("unchecked")
                ServiceRegistry<Registration> serviceRegistry = context.getBean(ServiceRegistry.class);
                // This status change is what produces the "status OUT_OF_SERVICE" entry through
                // onSetStatus.
                serviceRegistry.setStatus(context.getBean(Registration.class), "OUT_OF_SERVICE");
            } finally {
                // Closing in finally runs even when the wait fails. Shutdown adds the deregister
                // and close entries, which must exist before the assertion below.
                context.close();
            }
            // The registry event comes before onRegister. The status change follows, and shutdown
            // adds the deregister entry and then close.
            assertThat(EVENTS).containsExactly("event demo", "register demo", "status OUT_OF_SERVICE", "deregister demo", "close");
        }
    }

    private static ConfigurableApplicationContext start(WebApplicationType type, String... properties) {
        // The base properties are added first and the test's own properties after, so a test can
        // override either of them with the same key.
        return new SpringApplicationBuilder(Application.class).web(type)
                // the Eureka server on the test class path brings Jersey; the client keeps its RestTemplate transport
                .properties("spring.application.name=demo", "eureka.client.jersey.enabled=false").properties(properties).run();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        ServiceRegistryEvent serviceRegistryEvent() {
            // The registry event is given as a lambda over the registration, and it records the
            // service id of that registration.
            return registration -> EVENTS.add("event " + registration.getServiceId());
        }

        @Bean
        RegisterListenerExecutor registerListenerExecutor() {
            // Each hook records its name with the service id, except onSetStatus, which records
            // only the status value.
            return new RegisterListenerExecutor() {
                @Override
                public void onRegister(Registration registration) {
                    EVENTS.add("register " + registration.getServiceId());
                }

                @Override
                public void onDeregister(Registration registration) {
                    EVENTS.add("deregister " + registration.getServiceId());
                }

                @Override
                public void onSetStatus(Registration registration, String status) {
                    EVENTS.add("status " + status);
                }

                @Override
                public void onClose() {
                    EVENTS.add("close");
                }
            };
        }
    }
}
