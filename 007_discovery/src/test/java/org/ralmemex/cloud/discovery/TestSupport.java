/*
 * Provides shared fixtures for the discovery tests: a loopback HTTP server whose /ok path answers
 * "ok", a Spring configuration that registers the local "demo" registration and one plugin per
 * client stage, and the plugin record itself. Each StagePlugin appends one line to the static
 * EVENTS list when it runs, so a test can read back which stages fired and in what order. EVENTS
 * is never cleared here, so a reader sees entries left by earlier runs unless it clears the list
 * first.
 */
package org.ralmemex.cloud.discovery;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ralmemex.cloud.TestRegistration;
import org.ralmemex.cloud.discovery.enhancement.plugin.Plugin;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginType;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Test helpers: a local HTTP server whose /ok answers "ok", the local registration "demo", and a
 * plugin that records the stage it runs in.
 */
final class TestSupport {

    /**
     * A copy-on-write list accepts appends from other threads while a test thread iterates over
     * it, without extra locking.
     */
    static final List<String> EVENTS = new CopyOnWriteArrayList<>();

    private TestSupport() {
    }

    static HttpServer start() throws IOException {
        // Port 0 makes the system pick a free port, which callers read back from the server
        // address. A backlog of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ok", exchange -> {
            byte[] body = "ok".getBytes(StandardCharsets.UTF_8);
            // The exact body length is sent as Content-Length, so the client reads two bytes and
            // stops. Closing the exchange then ends the response.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // The server runs until the caller stops it, so each caller owns the returned server.
        server.start();
        return server;
    }

    /**
     * The local registration and one recording plugin a stage.
     */
    @Configuration(proxyBeanMethods = false)
    static class Beans {

        @Bean
        Registration registration() {
            return TestRegistration.of("demo", Map.of());
        }

        @Bean
        Plugin prePlugin() {
            return new StagePlugin(PluginType.Client.PRE);
        }

        @Bean
        Plugin postPlugin() {
            return new StagePlugin(PluginType.Client.POST);
        }

        @Bean
        Plugin exceptionPlugin() {
            return new StagePlugin(PluginType.Client.EXCEPTION);
        }

        @Bean
        Plugin finallyPlugin() {
            return new StagePlugin(PluginType.Client.FINALLY);
        }
    }

    /**
     * All four plugins return order 0, so their stage type, not their order, separates them.
     */
    record StagePlugin(PluginType.Client stage) implements Plugin {
        @Override
        public PluginType getType() {
            return stage;
        }

        @Override
        public void run(PluginContext context) {
            // PRE records the target service id, or "none" when no target is set, and then the
            // local service id, for example "PRE orders demo". POST records the status and the
            // target port, for example "POST 200 8080". EXCEPTION and FINALLY record only the
            // stage name.
            switch (stage) {
                case PRE -> EVENTS.add("PRE " + target(context).map(ServiceInstance::getServiceId).orElse("none")
                        + " " + context.getLocalServiceInstance().getServiceId());
                case POST -> EVENTS.add("POST " + context.getResponse().getHttpStatus()
                        + " " + target(context).map(ServiceInstance::getPort).map(String::valueOf).orElse("none"));
                default -> EVENTS.add(stage.name());
            }
        }

        private static Optional<ServiceInstance> target(PluginContext context) {
            // The target instance can be null, so it is wrapped here and PRE and POST write "none"
            // instead of throwing.
            return Optional.ofNullable(context.getTargetServiceInstance());
        }

        @Override
        public int getOrder() {
            return 0;
        }
    }
}
