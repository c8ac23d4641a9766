/*
 * Starts a local Nacos server once for the class and connects a ConfigService client to it. Each
 * test publishes rule configs through that client, then boots the test application with the given
 * properties and checks what the TestRuleProcessor received. The tests check the first load, the
 * live updates, a second resource processor, XML content and the settings the startup refuses.
 * Every test shares the same server and client, so published configs stay visible to later tests.
 */
package org.ralmemex.cloud.config.nacos;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;

import java.net.ServerSocket;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralmemex.cloud.config.nacos.resource.NacosRuleConfigResourceProcessor;
import org.ralmemex.cloud.config.rule.TestRuleProcessor;
import org.ralmemex.cloud.config.rule.TestRuleProcessor.Limit;
import org.ralmemex.exception.CattleException;
import org.ralmemex.stubs.nacos.NacosServerStandIn;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Rule resources fed from the Nacos stand-in, with a rule processor as the application supplies
 * it.
 */
class NacosRuleConfigTest {

    private static NacosServerStandIn server;

    private static ConfigService configService;

    @BeforeAll
    static void start() throws Exception {
        int grpcPort;
        // Port 0 makes the OS pick a free port. The try-with-resources block closes the socket so
        // the server can bind that port next.
        try (ServerSocket socket = new ServerSocket(0)) {
            grpcPort = socket.getLocalPort();
        }
        // The main port is chosen so that main port plus GRPC_PORT_OFFSET equals the free port
        // found above.
        server = new NacosServerStandIn(grpcPort - NacosServerStandIn.GRPC_PORT_OFFSET).start();
        configService = NacosFactory.createConfigService(address());
    }

    @AfterAll
    static void stop() throws Exception {
        configService.shutDown();
        server.stop();
    }

    private static String address() {
        return "127.0.0.1:" + server.getPort();
    }

    @Test
    void rulesFollowTheirNacosConfigs() throws Exception {
        // Published before the context starts, so the rules read these values at startup.
        configService.publishConfig("order-driver-capacity-demo.json", "DEFAULT_GROUP", "{\"limit\":5}");
        configService.publishConfig("order-shared-limit.json", "DEFAULT_GROUP", "{\"limit\":1}");
        try (ConfigurableApplicationContext context = start("cattle.cloud.config.nacos.address=" + address(),
                "cattle.cloud.config.nacos.namespace=")) {
            TestRuleProcessor processor = context.getBean(TestRuleProcessor.class);
            assertThat(processor.capacity.values).containsExactly(new Limit(5));
            assertThat(processor.shared.values).containsExactly(new Limit(1));
            // Two registrations, one for each of the two rules published above.
            assertThat(processor.registered).hasSize(2);

            configService.publishConfig("order-driver-capacity-demo.json", "DEFAULT_GROUP", "{\"limit\":7}");
            // The change reaches the processor asynchronously, so the check polls. values keeps
            // every value delivered, in order, so 5 then 7 shows one initial read and one update.
            Awaitility.await().untilAsserted(() -> assertThat(processor.capacity.values).containsExactly(new Limit(5), new Limit(7)));

            // The Spring Cloud Alibaba properties end up with the address set under the cattle
            // key.
            assertThat(context.getBean(NacosConfigProperties.class).getServerAddr()).isEqualTo(address());
            // The startup sets this system property to turn off Spring Cloud's config import
            // check.
            assertThat(System.getProperty("spring.cloud.nacos.config.import-check.enabled")).isEqualTo("false");
        }
    }

    @Test
    void everyResourceProcessorFeedsTheRules() throws Exception {
        configService.publishConfig("order-driver-capacity-demo.json", "DEFAULT_GROUP", "{\"limit\":5}");
        configService.publishConfig("order-shared-limit.json", "DEFAULT_GROUP", "{\"limit\":1}");
        try (ConfigurableApplicationContext context = start("cattle.cloud.config.nacos.address=" + address(),
                "spring.main.sources=" + SecondResourceProcessor.class.getName())) {
            // With the second resource processor in place, the two rules are registered four
            // times, which matches two processors each feeding both rules.
            assertThat(context.getBean(TestRuleProcessor.class).registered).hasSize(4);
        }
    }

    /**
     * A second resource processor beside Nacos's, as Polaris's would be; a source of the start.
     */
    static class SecondResourceProcessor extends NacosRuleConfigResourceProcessor {
    }

    @Test
    void xmlRulesAreReadWithTheXmlMapper() throws Exception {
        // The .xml data ID goes with the file-extension setting below. The XML body maps to the
        // same Limit type as the JSON used in the other tests.
        configService.publishConfig("order-driver-capacity-demo.xml", "DEFAULT_GROUP", "<Limit><limit>9</limit></Limit>");
        try (ConfigurableApplicationContext context = start("cattle.cloud.config.nacos.address=" + address(),
                "cattle.cloud.config.rule.file-extension=.xml")) {
            assertThat(context.getBean(TestRuleProcessor.class).capacity.values).containsExactly(new Limit(9));
        }
    }

    @Test
    void badSettingsAreRefused() {
        // The three refusals are an upper-case extension, a blank application name and a blank
        // Nacos address.
        assertRefused("cattle.cloud.config.nacos.address=" + address(), "cattle.cloud.config.rule.file-extension=.XML");
        assertRefused("cattle.cloud.config.nacos.address=" + address(), "spring.application.name=");
        assertRefused("cattle.cloud.config.nacos.address=");
    }

    private static void assertRefused(String... properties) {
        Throwable failure = catchThrowable(() -> start(properties).close());
        // Spring wraps startup failures, so the whole cause chain is searched for a
        // CattleException.
        assertThat(ExceptionUtils.getThrowableList(failure)).hasAtLeastOneElementOfType(CattleException.class);
    }

    private static ConfigurableApplicationContext start(String... properties) {
        // Every start gets a non-blank application name and enables rules. The caller's properties
        // are added after these, so a blank spring.application.name can override the default.
        return new SpringApplicationBuilder(TestRuleProcessor.Application.class).web(WebApplicationType.NONE)
                .properties("spring.application.name=demo", "cattle.cloud.config.rule.enabled=true")
                .properties(properties).run();
    }

}
