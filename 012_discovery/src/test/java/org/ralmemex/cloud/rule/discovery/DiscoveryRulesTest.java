/*
 * Starts a Nacos server through NacosServerStandIn and a config client on it once for the whole
 * class. The tests publish rule documents named builtin-register, builtin-strategy and
 * builtin-discovery, with a .json suffix for the JSON type and .xml for XML. They then boot a
 * non-web app whose cattle.cloud.rule.type selects the format, and query the static
 * RegisterRuleManager, StrategyRuleManager and DiscoveryRuleManager. Published configs remain on
 * the shared server between tests. Output capture lets the first test check what was logged when a
 * data source failed to build.
 */
package org.ralmemex.cloud.rule.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.ralmemex.cloud.TestRegistration;
import org.ralmemex.cloud.context.ServiceInstanceContext;
import org.ralmemex.cloud.property.DynamicRuleProperty;
import org.ralmemex.cloud.rule.discovery.converter.JsonDiscoveryConverter;
import org.ralmemex.cloud.rule.discovery.discover.DiscoveryRule;
import org.ralmemex.cloud.rule.discovery.discover.DiscoveryRuleManager;
import org.ralmemex.cloud.rule.discovery.register.RegisterRuleManager;
import org.ralmemex.cloud.rule.discovery.strategy.StrategyRuleManager;
import org.ralmemex.stubs.nacos.NacosServerStandIn;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * Register, discovery and strategy rules read from the Nacos stand-in by the rule data sources.
 */
@ExtendWith(OutputCaptureExtension.class)
class DiscoveryRulesTest {

    /**
     * The first rule has a blank service name, so it is shared: white list for prefix "10." and at
     * most 10 instances. The second is for "demo": black list for "192.168." and at most 3.
     * Because "demo" is the current service, its rule takes precedence while both exist.
     */
    private static final String REGISTER_RULES = """
            [{"serviceName": "", "maxCount": 10, "filterType": "WhiteList", "filterHostList": ["10."]},
             {"serviceName": "demo", "maxCount": 3, "filterType": "BlackList", "filterHostList": ["192.168."]}]""";

    private static NacosServerStandIn server;

    private static ConfigService configService;

    @BeforeAll
    static void start() throws Exception {
        // Binding port 0 finds a free port, and closing the socket releases it before the server
        // takes it.
        int grpcPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            grpcPort = socket.getLocalPort();
        }
        // Subtracting GRPC_PORT_OFFSET from the free port gives a base port whose gRPC port is
        // that free port.
        server = new NacosServerStandIn(grpcPort - NacosServerStandIn.GRPC_PORT_OFFSET).start();
        // The config client connects to the server's main port.
        configService = NacosFactory.createConfigService("127.0.0.1:" + server.getPort());
    }

    @AfterAll
    static void stop() throws Exception {
        // The client is shut down before the server it talks to is stopped.
        configService.shutDown();
        server.stop();
    }

    @Test
    void rulesFromNacosReachTheManagersAndFollowChanges(CapturedOutput output) throws Exception {
        // The documents are published before the context starts, so the data sources find them
        // when they are built.
        configService.publishConfig("builtin-register.json", "DEFAULT_GROUP", REGISTER_RULES);
        configService.publishConfig("builtin-strategy.json", "DEFAULT_GROUP", """
                [{"serviceName": "demo", "versionRoute": "1.0", "release": {"headers": {"a": "1"}},
                  "failover": {"versionFailover": "2.0"}, "blacklist": {"address": "10.0.0.9"}}]""");
        // This document does not parse as a rule set, so the discovery data source fails while the
        // others must still work.
        configService.publishConfig("builtin-discovery.json", "DEFAULT_GROUP", "not a rule set");
        try (ConfigurableApplicationContext context = start("JSON")) {
            // the exact rule wins over the shared one: at most 3 instances, 192.168.* refused
            assertThat(RegisterRuleManager.checkCount(2)).isTrue();
            assertThat(RegisterRuleManager.checkCount(3)).isFalse();
            // The first host matches the black-listed prefix. The second matches no prefix and
            // passes, because the demo black list replaces the shared white list.
            assertThat(RegisterRuleManager.checkHost("192.168.1.1")).isFalse();
            assertThat(RegisterRuleManager.checkHost("11.0.0.1")).isTrue();

            // Each getter reads from the single demo strategy rule published above.
            assertThat(StrategyRuleManager.getVersionRoute()).isEqualTo("1.0");
            assertThat(StrategyRuleManager.getReleaseHeaderNames()).containsExactly("a");
            assertThat(StrategyRuleManager.getReleaseHeader("a")).isEqualTo("1");
            assertThat(StrategyRuleManager.getVersionFailover()).isEqualTo("2.0");
            assertThat(StrategyRuleManager.getAddressBlacklist()).isEqualTo("10.0.0.9");

            // the discovery data source fails to build, is logged, and the others still register,
            // for both config processors
            assertThat(output).contains("builtin-discovery").doesNotContain("BeanDefinitionOverrideException");

            // only the shared white list is left
            configService.publishConfig("builtin-register.json", "DEFAULT_GROUP", """
                    [{"maxCount": 10, "filterType": "WhiteList", "filterHostList": ["10."]}]""");
            // The update arrives asynchronously, so the check waits for it. Under the shared white
            // list alone, a host without the "10." prefix is now refused.
            Awaitility.await().untilAsserted(() -> assertThat(RegisterRuleManager.checkHost("11.0.0.1")).isFalse());
            assertThat(RegisterRuleManager.checkHost("10.0.0.1")).isTrue();
            // The shared rule allows 10 instances, so a count of 3 now passes.
            assertThat(RegisterRuleManager.checkCount(3)).isTrue();
        }
    }

    @Test
    void xmlRulesAreReadWithTheXmlMapper() throws Exception {
        // The document is published only under the .xml name and is read by the XML mapper. With
        // maxCount 2, a count of 1 passes and 2 fails.
        configService.publishConfig("builtin-register.xml", "DEFAULT_GROUP", """
                <rules><rule><serviceName>demo</serviceName><maxCount>2</maxCount></rule></rules>""");
        try (ConfigurableApplicationContext context = start("XML")) {
            assertThat(RegisterRuleManager.checkCount(1)).isTrue();
            assertThat(RegisterRuleManager.checkCount(2)).isFalse();
        }
    }

    @Test
    void discoveryRulesFilterInstancesAndWeights() throws Exception {
        try (ConfigurableApplicationContext context = start("JSON")) {
            // A property is made here and registered with the manager. It is then fed parsed rules
            // directly, without Nacos, so the failed discovery data source plays no part.
            DynamicRuleProperty<Set<DiscoveryRule>> property = new DynamicRuleProperty<>();
            DiscoveryRuleManager.register2Property(property);
            // The converter returns the parsed rules, and they are copied into a set before being
            // given to the property.
            property.updateValue(new HashSet<>(new JsonDiscoveryConverter<>(new ObjectMapper(), DiscoveryRule.class).convert("""
                    [{"serviceName": "demo", "filterType": "WhiteList", "serviceFilterHostList": {"orders": ["10."]},
                      "consumerProviders": [
                        {"type": "Region", "consumerService": "demo", "providerService": "orders",
                         "consumerValues": ["east"], "providerValues": ["east"]},
                        {"type": "Version", "consumerService": "demo", "providerService": "orders",
                         "consumerValues": ["1.0"], "providerValues": ["1.0"]}],
                      "weights": [{"type": "Version", "providerService": "orders", "values": {"1.0": 90}},
                                  {"type": "Version", "consumerService": "other", "providerService": "orders"}]},
                     {"serviceName": "", "filterType": "BlackList", "serviceFilterHostList": {"orders": ["10."]}}]""")));

            List<ServiceInstance> instances = instances();
            // For provider "orders", the exact demo rule (white list "10.") wins over the shared
            // black list, so only one of the four instances is kept.
            DiscoveryRuleManager.processHost("orders", instances);
            assertThat(instances).extracting(ServiceInstance::getHost).containsOnly("10.0.0.1");
            instances = instances();
            // No rule has a host entry for "payments", so all four instances stay.
            DiscoveryRuleManager.processHost("payments", instances);
            assertThat(instances).hasSize(4);

            instances = instances();
            // A consumer of "demo" in region east may see only east providers of "orders", so two
            // of the four instances stay.
            DiscoveryRuleManager.processRegion("demo", "east", "orders", instances);
            assertThat(instances).extracting(ServiceInstanceContext::getRegion).containsOnly("east");
            instances = instances();
            // West is not among the consumer values, so no region restriction applies and all four
            // stay.
            DiscoveryRuleManager.processRegion("demo", "west", "orders", instances);
            assertThat(instances).hasSize(4);

            instances = instances();
            // A consumer at version 1.0 keeps only the 1.0 providers, which are two of the four
            // instances.
            DiscoveryRuleManager.checkVersion("demo", "1.0", "orders", instances);
            assertThat(instances).extracting(ServiceInstanceContext::getVersion).containsOnly("1.0");

            // Of the two weights, the one with a blank consumer applies to "demo" and the one for
            // consumer "other" does not. The single match maps version 1.0 to 90.
            assertThat(DiscoveryRuleManager.getWeights("demo")).singleElement()
                    .satisfies(weight -> assertThat(weight.getValues()).containsEntry("1.0", 90));
        }
    }

    /**
     * A fresh list is built for every check because the process methods change the list they are
     * given. The four instances cover each pairing of the two regions with the two versions.
     */
    private static List<ServiceInstance> instances() {
        List<ServiceInstance> instances = new ArrayList<>();
        instances.add(instance("10.0.0.1", "east", "1.0"));
        instances.add(instance("11.0.0.1", "west", "1.0"));
        instances.add(instance("11.0.0.2", "east", "2.0"));
        instances.add(instance("11.0.0.3", "west", "2.0"));
        return instances;
    }

    private static ServiceInstance instance(String host, String region, String version) {
        // The instance id is the same as the host. The region and version go into metadata, which
        // is where ServiceInstanceContext reads them for the extracting checks.
        return new DefaultServiceInstance(host, "orders", host, 80, false, Map.of("region", region, "version", version));
    }

    private static ConfigurableApplicationContext start(String type) {
        // The rule data sources are pointed at the local server, and the type chooses between the
        // JSON and XML documents.
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE)
                .properties("spring.application.name=demo", "cattle.cloud.rule.type=" + type,
                        "cattle.cloud.config.nacos.address=127.0.0.1:" + server.getPort())
                .run();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        Registration registration() {
            // This registration makes "demo" the current service, which the service-specific rules
            // match.
            return TestRegistration.of("demo", Map.of());
        }
    }
}
