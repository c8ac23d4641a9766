package org.ralmemex.cloud.rule.sentinel.gateway;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiDefinition;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPathPredicateItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPredicateGroupItem;
import com.alibaba.csp.sentinel.adapter.gateway.common.api.GatewayApiDefinitionManager;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayFlowRule;
import com.alibaba.csp.sentinel.adapter.gateway.common.rule.GatewayRuleManager;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;

import java.net.ServerSocket;
import java.util.Map;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.ralmemex.cloud.TestRegistration;
import org.ralmemex.stubs.nacos.NacosServerStandIn;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Gateway flow rules and API groups read from the Nacos stand-in reach Sentinel.
 */
class SentinelGatewayRuleProcessorTest {

    @Test
    void gatewayRulesReachSentinel() throws Exception {
        int grpcPort;
        // Borrows a free port from the operating system and releases it at once.
        try (ServerSocket socket = new ServerSocket(0)) {
            grpcPort = socket.getLocalPort();
        }
        // Started at the free port minus the offset, so that the port plus the offset, where the
        // Nacos client looks for gRPC, lands on the free one.
        NacosServerStandIn server = new NacosServerStandIn(grpcPort - NacosServerStandIn.GRPC_PORT_OFFSET).start();
        ConfigService configService = NacosFactory.createConfigService("127.0.0.1:" + server.getPort());
        // The data id ends in "demo", the application name set below, and uses DEFAULT_GROUP.
        configService.publishConfig("sentinel-gw-flow-demo.json", "DEFAULT_GROUP", """
                [{"resource": "orders-route", "count": 5, "intervalSec": 1}]""");
        // One API with two predicate shapes: a path item (pattern, matchStrategy) and a group item
        // (items). They must be told apart by their fields.
        configService.publishConfig("sentinel-gw-api-group-demo.json", "DEFAULT_GROUP", """
                [{"apiName": "orders-api", "predicateItems": [
                   {"pattern": "/orders/**", "matchStrategy": 1},
                   {"items": [{"pattern": "/pay/**"}]}]}]""");
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(Application.class)
                .web(WebApplicationType.NONE)
                .properties("spring.application.name=demo", "cattle.cloud.config.nacos.address=127.0.0.1:" + server.getPort())
                .run()) {
            // Checked without waiting, because the rules must already be loaded during startup.
            assertThat(GatewayRuleManager.getRules()).extracting(GatewayFlowRule::getResource).containsExactly("orders-route");
            ApiDefinition api = GatewayApiDefinitionManager.getApiDefinition("orders-api");
            // Every item must be a path item or a group item. The size check catches an item that
            // was dropped.
            assertThat(api.getPredicateItems()).hasOnlyElementsOfTypes(ApiPathPredicateItem.class, ApiPredicateGroupItem.class)
                    .hasSize(2);

            // Republishing the same data id must replace the earlier rules, not add to them.
            configService.publishConfig("sentinel-gw-flow-demo.json", "DEFAULT_GROUP", """
                    [{"resource": "payments-route", "count": 1}]""");
            // The update arrives asynchronously through the config listener, so the check is
            // retried until Awaitility's default timeout.
            Awaitility.await().untilAsserted(() -> assertThat(GatewayRuleManager.getRules())
                    .extracting(GatewayFlowRule::getResource).containsExactly("payments-route"));
        } finally {
            // Runs after the context has closed. The client shuts down before the server it talks
            // to.
            configService.shutDown();
            server.stop();
        }
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        Registration registration() {
            // A test registration for service demo with no metadata, for beans that need the local
            // instance.
            return TestRegistration.of("demo", Map.of());
        }
    }
}
