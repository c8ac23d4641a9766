/*
 * Boots one Spring Boot application whose simple discovery client lists four "orders" instances.
 * They differ in version, region, zone and group, and the fourth is a gateway. A local JDK HTTP
 * server on a free port records the headers of every /echo request. Each test binds a mock servlet
 * request holding strategy headers to the current thread. It then drives either the orders load
 * balancer directly or the RestTemplate, WebClient and Feign clients against the echo server.
 * After each test, the request binding, the recorded headers and the rule source are reset, and
 * every test restores the StrategyProperties switches it flips.
 */
package org.ralmemex.cloud.strategy;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.eventbus.Subscribe;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.ralmemex.cloud.TestRegistration;
import org.ralmemex.cloud.property.DynamicRuleProperty;
import org.ralmemex.cloud.rule.discovery.strategy.StrategyRule;
import org.ralmemex.cloud.rule.discovery.strategy.StrategyRuleManager;
import org.ralmemex.cloud.rule.discovery.strategy.constants.StrategyRouteType;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.context.StrategyContext;
import org.ralmemex.cloud.strategy.event.StrategyAlarmEvent;
import org.ralmemex.cloud.strategy.loadbalancer.configure.CloudLoadBalancerClientConfiguration;
import org.ralmemex.eventbus.core.EventBusControllerFactory;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * The strategy load balancer, routes and conditions, header passing and monitor, in an
 * application that takes the strategy load balancer for every client as the Eureka module does.
 */
@ExtendWith(OutputCaptureExtension.class)
@SpringBootTest(properties = {
        "spring.application.name=demo",
        "cattle.cloud.strategy.monitor.enabled=true",
        "cattle.cloud.strategy.custom-headers=x-tenant",
        "cattle.cloud.loadbalancer.cache=false",
        "logging.pattern.console=[%X{c-d-version}] %m%n",
        "spring.cloud.discovery.client.simple.instances.orders[0].uri=http://10.0.0.1:80",
        "spring.cloud.discovery.client.simple.instances.orders[0].metadata.version=1.0",
        "spring.cloud.discovery.client.simple.instances.orders[0].metadata.region=east",
        "spring.cloud.discovery.client.simple.instances.orders[0].metadata.zone=z1",
        "spring.cloud.discovery.client.simple.instances.orders[0].metadata.group=g1",
        "spring.cloud.discovery.client.simple.instances.orders[1].uri=http://10.0.0.2:80",
        "spring.cloud.discovery.client.simple.instances.orders[1].metadata.version=1.1",
        "spring.cloud.discovery.client.simple.instances.orders[1].metadata.region=west",
        "spring.cloud.discovery.client.simple.instances.orders[1].metadata.zone=z2",
        "spring.cloud.discovery.client.simple.instances.orders[1].metadata.group=g1",
        "spring.cloud.discovery.client.simple.instances.orders[2].uri=http://10.0.0.3:80",
        "spring.cloud.discovery.client.simple.instances.orders[2].metadata.version=1.1",
        "spring.cloud.discovery.client.simple.instances.orders[2].metadata.region=east",
        "spring.cloud.discovery.client.simple.instances.orders[2].metadata.zone=z1",
        "spring.cloud.discovery.client.simple.instances.orders[2].metadata.group=g2",
        "spring.cloud.discovery.client.simple.instances.orders[3].uri=http://10.0.0.4:80",
        "spring.cloud.discovery.client.simple.instances.orders[3].metadata.version=1.0",
        "spring.cloud.discovery.client.simple.instances.orders[3].metadata.region=west",
        "spring.cloud.discovery.client.simple.instances.orders[3].metadata.zone=z2",
        "spring.cloud.discovery.client.simple.instances.orders[3].metadata.group=g2",
        "spring.cloud.discovery.client.simple.instances.orders[3].metadata.service-type=gateway",
})
class StrategyTest {

    // The server is static so that the BeforeAll hook can start it before the Spring context
    // resolves echo.url from its port.
    private static HttpServer server;

    // The server's handler thread adds to this list while the test thread reads it, so the list is
    // copy-on-write.
    private static final List<Map<String, String>> RECEIVED = new CopyOnWriteArrayList<>();

    @Autowired
    private LoadBalancerClientFactory loadBalancerClientFactory;

    @Autowired
    private StrategyProperties properties;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private WebClient.Builder webClientBuilder;

    @Autowired
    private EchoClient echoClient;

    @Autowired
    private EventBusControllerFactory eventBusControllerFactory;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the OS pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            Map<String, String> headers = new HashMap<>();
            // The JDK server does not hand header names over in lower case, so they are lowered
            // here and the assertions can use lower-case keys. Only the first value of each header
            // is kept.
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            RECEIVED.add(headers);
            // A length of -1 sends a response with no body, which all three clients accept.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @DynamicPropertySource
    static void echo(DynamicPropertyRegistry registry) {
        // The supplier is read lazily, when the context resolves ${echo.url} for the Feign client,
        // and by then the server is running.
        registry.add("echo.url", () -> "http://127.0.0.1:" + server.getAddress().getPort());
    }

    @AfterEach
    void reset() {
        RequestContextHolder.resetRequestAttributes();
        RECEIVED.clear();
        // A fresh, empty rule property replaces the one the routes test registers, so its rule
        // does not steer later tests.
        StrategyRuleManager.register2Property(new DynamicRuleProperty<>());
    }

    @Test
    void loadBalancerKeepsWhatTheStrategyAllows() {
        assertThat(hosts("c-d-version", "1.0")).containsOnly("10.0.0.1", "10.0.0.4");
        assertThat(hosts("c-d-region", "west")).containsOnly("10.0.0.2", "10.0.0.4");
        assertThat(hosts("c-d-address", "10.0.0.2")).containsOnly("10.0.0.2");
        assertThat(hosts("c-d-address-blacklist", "10.0.0.1;10.0.0.2:80")).containsOnly("10.0.0.3", "10.0.0.4");
        // A service map that names only payments yields no version for orders, so nothing is
        // filtered and all four hosts stay.
        assertThat(hosts("c-d-version", "{\"payments\":\"1.0\"}")).hasSize(4);
        // a weight of 0 is never picked
        assertThat(hosts("c-d-version-weight", "1.0:0,1.1:100")).containsOnly("10.0.0.2", "10.0.0.3");

        properties.setVersionFailoverEnabled(true);
        // No instance has version 2.0, so the failover version 1.1 is used. In the next line, 1.0
        // does match, so the failover value is ignored.
        assertThat(hosts("c-d-version", "2.0", "c-d-version-failover", "1.1")).containsOnly("10.0.0.2", "10.0.0.3");
        assertThat(hosts("c-d-version", "1.0", "c-d-version-failover", "1.1")).containsOnly("10.0.0.1", "10.0.0.4");
        properties.setVersionFailoverEnabled(false);
        properties.setVersionPreferEnabled(true);
        assertThat(hosts("c-d-version-prefer", "1.1")).containsOnly("10.0.0.2", "10.0.0.3");
        properties.setVersionPreferEnabled(false);

        properties.setRegionTransferEnabled(true);
        assertThat(hosts("c-d-region-transfer", "east")).containsOnly("10.0.0.1", "10.0.0.3");
        properties.setRegionTransferEnabled(false);
        properties.setRegionFailoverEnabled(true);
        assertThat(hosts("c-d-region", "north", "c-d-region-failover", "west")).containsOnly("10.0.0.2", "10.0.0.4");
        properties.setRegionFailoverEnabled(false);

        properties.setZoneAffinityEnabled(true);
        assertThat(hosts()).containsOnly("10.0.0.1", "10.0.0.3");
        properties.setZoneAffinityEnabled(false);

        // the caller is in group g1; gateways are never isolated
        properties.setConsumerIsolationEnabled(true);
        assertThat(hosts()).containsOnly("10.0.0.1", "10.0.0.2", "10.0.0.4");
        properties.setConsumerIsolationEnabled(false);
    }

    @Test
    void routesFollowBlueGreenThenGrayThenThePlainRoute() {
        StrategyRule rule = new StrategyRule();
        rule.setVersionRoute("plain");
        StrategyRule.Release release = new StrategyRule.Release();
        StrategyRule.StrategyBlueGreenCondition blueGreen = new StrategyRule.StrategyBlueGreenCondition();
        // The expression reads request headers through #H and needs header a equal to 1 and header
        // n above 9.
        blueGreen.setExpression("#H['a'] == '1' && #H['n'] > 9");
        blueGreen.setVersionId("blue");
        StrategyRule.StrategyGrayCondition gray = new StrategyRule.StrategyGrayCondition();
        // The gray condition weighs route gray at 100 and route blue at 0, so whenever the gray
        // condition is applied it resolves to route gray.
        gray.setVersionId("gray:100,blue:0");
        release.setBlueGreenConditions(Set.of(blueGreen));
        // A mutable HashSet is used because the test clears it later, and Set.of would refuse
        // that.
        release.setGrayConditions(new HashSet<>(Set.of(gray)));
        // Conditions name routes by id; blue resolves to version 1.0 and gray to 1.1.
        release.setRoutes(Set.of(route("blue", "1.0"), route("gray", "1.1")));
        rule.setRelease(release);
        DynamicRuleProperty<Set<StrategyRule>> property = new DynamicRuleProperty<>();
        StrategyRuleManager.register2Property(property);
        // The value is pushed after the property is registered, so the manager holds this one
        // rule.
        property.updateValue(Set.of(rule));

        // '10' > 9 holds as numbers, not as text
        bind("a", "1", "n", "10");
        // Both blue-green tests hold, so route blue is taken and gives 1.0.
        assertThat(StrategyContext.getVersionRoute()).isEqualTo("1.0");
        bind("a", "2", "n", "10");
        // Header a no longer matches, so the gray condition decides, and route gray gives 1.1.
        assertThat(StrategyContext.getVersionRoute()).isEqualTo("1.1");
        release.getGrayConditions().clear();
        // The gray set is cleared in place on the release the registered rule holds. The assertion
        // therefore relies on the route being worked out again on each call, and with no condition
        // left it falls back to the plain route.
        assertThat(StrategyContext.getVersionRoute()).isEqualTo("plain");
    }

    @Test
    void clientsPassTheStrategyHeadersOn() {
        // x-tenant is passed on because it is listed in custom-headers. "other" is neither listed
        // nor prefixed with c-d-, so it is dropped.
        bind("c-d-version", "1.0", "x-tenant", "t1", "other", "no");
        restTemplate.getForObject(server() + "/echo", String.class);
        webClientBuilder.build().get().uri(server() + "/echo").retrieve().toBodilessEntity().block();
        echoClient.echo();
        // Besides the forwarded headers, each client adds this service's own id, demo from
        // spring.application.name, and its zone z1 from the Registration bean.
        assertThat(RECEIVED).hasSize(3).allSatisfy(headers -> assertThat(headers)
                .containsEntry("c-d-version", "1.0").containsEntry("x-tenant", "t1")
                .containsEntry("c-d-service-id", "demo").containsEntry("c-d-service-zone", "z1")
                .doesNotContainKey("other"));

        RECEIVED.clear();
        // With core header transmission off, the inbound c-d-version still travels, but the
        // caller's own headers such as c-d-service-id no longer do. The finally block restores the
        // switches even if a call throws.
        properties.setRestTemplateCoreHeaderTransmissionEnabled(false);
        properties.setWebClientCoreHeaderTransmissionEnabled(false);
        properties.setFeignCoreHeaderTransmissionEnabled(false);
        try {
            restTemplate.getForObject(server() + "/echo", String.class);
            webClientBuilder.build().get().uri(server() + "/echo").retrieve().toBodilessEntity().block();
            echoClient.echo();
        } finally {
            properties.setRestTemplateCoreHeaderTransmissionEnabled(true);
            properties.setWebClientCoreHeaderTransmissionEnabled(true);
            properties.setFeignCoreHeaderTransmissionEnabled(true);
        }
        assertThat(RECEIVED).hasSize(3).allSatisfy(headers -> assertThat(headers)
                .containsEntry("c-d-version", "1.0").doesNotContainKey("c-d-service-id"));
    }

    @Test
    void monitorLogsAndAlarmsTheStrategyOfACall(CapturedOutput output) {
        List<StrategyAlarmEvent> alarms = new CopyOnWriteArrayList<>();
        // Guava's @Subscribe marks the handler. It is registered on the async controller, so it
        // runs on another thread, which is why the list is copy-on-write.
        Object subscriber = new Object() {
            @Subscribe
            public void on(StrategyAlarmEvent event) {
                alarms.add(event);
            }
        };
        eventBusControllerFactory.getAsyncController().register(subscriber);
        // The expected line "[c-d-version=1.0] Strategy of demo" joins the console pattern's MDC
        // slot with the debug summary, and so needs both switches on.
        properties.setLoggerEnabled(true);
        properties.setLoggerDebugEnabled(true);
        properties.setAlarmEnabled(true);
        try {
            bind("c-d-version", "1.0");
            restTemplate.getForObject(server() + "/echo", String.class);
        } finally {
            properties.setLoggerEnabled(false);
            properties.setLoggerDebugEnabled(false);
            properties.setAlarmEnabled(false);
            // Unregistering in the finally block keeps later tests' calls from adding events to
            // this list.
            eventBusControllerFactory.getAsyncController().unregister(subscriber);
        }
        // the log line is written while the strategy is in the MDC
        assertThat(output).contains("[c-d-version=1.0] Strategy of demo");
        // The alarm is published asynchronously, so the check polls. singleElement also confirms
        // that the one call raised exactly one alarm.
        Awaitility.await().untilAsserted(() -> assertThat(alarms).singleElement()
                .satisfies(event -> assertThat(event.getAlarmMap()).containsEntry("c-d-version", "1.0")));
    }

    @Test
    void webClientCallLeavesNoStrategyInTheCallersLoggingContext() {
        // With the logger on, the call puts the strategy into the MDC of whatever thread runs it.
        properties.setLoggerEnabled(true);
        try {
            bind("c-d-version", "1.0");
            webClientBuilder.build().get().uri(server() + "/echo").retrieve().toBodilessEntity().block();
        } finally {
            properties.setLoggerEnabled(false);
        }
        assertThat(RECEIVED).singleElement().satisfies(headers -> assertThat(headers).containsEntry("c-d-version", "1.0"));
        // getCopyOfContextMap may return null, so both null and empty count as a context left
        // clean after block() returns.
        assertThat(MDC.getCopyOfContextMap()).isNullOrEmpty();
    }

    // The route's id is what the conditions' versionId refers to, and its value is the version it
    // selects.
    private static StrategyRule.StrategyRoute route(String id, String value) {
        StrategyRule.StrategyRoute route = new StrategyRule.StrategyRoute();
        route.setId(id);
        route.setType(StrategyRouteType.Version);
        route.setValue(value);
        return route;
    }

    private String server() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // Arguments alternate name and value, so an odd count fails on headers[i + 1].
    // RequestContextHolder binds the mock request to this thread, so strategy lookups treat it as
    // the current inbound request.
    private void bind(String... headers) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        for (int i = 0; i < headers.length; i += 2) {
            request.addHeader(headers[i], headers[i + 1]);
        }
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    }

    private Set<String> hosts(String... headers) {
        bind(headers);
        // @LoadBalancerClients' defaultConfiguration gives the orders client context the strategy
        // configuration, so this balancer applies the bound headers.
        ReactorServiceInstanceLoadBalancer balancer = loadBalancerClientFactory.getInstance("orders", ReactorServiceInstanceLoadBalancer.class);
        Set<String> hosts = new HashSet<>();
        // Forty draws make it very likely that each allowed host is picked at least once.
        // containsOnly then checks both that no other host appears and that each expected host
        // did.
        for (int i = 0; i < 40; i++) {
            ServiceInstance instance = balancer.choose(new DefaultRequest<>()).block().getServer();
            hosts.add(instance.getHost());
        }
        return hosts;
    }

    // A fixed url sends Feign straight to the echo server without going through the load balancer.
    @FeignClient(name = "echo", url = "${echo.url}")
    interface EchoClient {
        @GetMapping("/echo")
        void echo();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @EnableFeignClients(clients = EchoClient.class)
    @LoadBalancerClients(defaultConfiguration = CloudLoadBalancerClientConfiguration.class)
    static class Application {

        @Bean
        Registration registration() {
            // Zone z1, group g1 and region east here drive the zone-affinity and isolation checks
            // and the c-d-service-zone header.
            return TestRegistration.of("demo", Map.of("zone", "z1", "group", "g1", "region", "east"));
        }

        @Bean
        RestTemplate restTemplate() {
            return new RestTemplate();
        }

        @Bean
        WebClient.Builder webClientBuilder() {
            return WebClient.builder();
        }
    }
}
