package org.ralmemex.cloud.config.nacos;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.alibaba.cloud.nacos.NacosConfigProperties;
import com.alibaba.nacos.api.NacosFactory;
import com.alibaba.nacos.api.config.ConfigService;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.ralmemex.cloud.TestRegistration;
import org.ralmemex.cloud.config.rule.processor.RuleBeanInfo;
import org.ralmemex.cloud.config.rule.processor.RuleConverter;
import org.ralmemex.cloud.config.rule.processor.RuleProcessor;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;
import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResource;
import org.ralmemex.cloud.property.AbstractSimplePropertyListener;
import org.ralmemex.cloud.property.DynamicRuleProperty;
import org.ralmemex.exception.CattleException;
import org.ralmemex.stubs.nacos.NacosServerStandIn;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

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
        try (ServerSocket socket = new ServerSocket(0)) {
            grpcPort = socket.getLocalPort();
        }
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
        configService.publishConfig("order-driver-capacity-demo.json", "DEFAULT_GROUP", "{\"limit\":5}");
        configService.publishConfig("order-shared-limit.json", "DEFAULT_GROUP", "{\"limit\":1}");
        try (ConfigurableApplicationContext context = start("cattle.cloud.config.nacos.address=" + address(),
                "cattle.cloud.config.nacos.namespace=")) {
            TestRuleProcessor processor = context.getBean(TestRuleProcessor.class);
            assertThat(processor.capacity.values).containsExactly(new Limit(5));
            assertThat(processor.shared.values).containsExactly(new Limit(1));
            assertThat(processor.registered).hasSize(2);

            configService.publishConfig("order-driver-capacity-demo.json", "DEFAULT_GROUP", "{\"limit\":7}");
            Awaitility.await().untilAsserted(() -> assertThat(processor.capacity.values).containsExactly(new Limit(5), new Limit(7)));

            assertThat(context.getBean(NacosConfigProperties.class).getServerAddr()).isEqualTo(address());
            assertThat(System.getProperty("spring.cloud.nacos.config.import-check.enabled")).isEqualTo("false");
        }
    }

    @Test
    void xmlRulesAreReadWithTheXmlMapper() throws Exception {
        configService.publishConfig("order-driver-capacity-demo.xml", "DEFAULT_GROUP", "<Limit><limit>9</limit></Limit>");
        try (ConfigurableApplicationContext context = start("cattle.cloud.config.nacos.address=" + address(),
                "cattle.cloud.config.rule.file-extension=.xml")) {
            assertThat(context.getBean(TestRuleProcessor.class).capacity.values).containsExactly(new Limit(9));
        }
    }

    @Test
    void badSettingsAreRefused() {
        assertRefused("cattle.cloud.config.nacos.address=" + address(), "cattle.cloud.config.rule.file-extension=.XML");
        assertRefused("cattle.cloud.config.nacos.address=" + address(), "spring.application.name=");
        assertRefused("cattle.cloud.config.nacos.address=");
    }

    private static void assertRefused(String... properties) {
        Throwable failure = catchThrowable(() -> start(properties).close());
        assertThat(ExceptionUtils.getThrowableList(failure)).hasAtLeastOneElementOfType(CattleException.class);
    }

    private static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE)
                .properties("spring.application.name=demo", "cattle.cloud.config.rule.enabled=true")
                .properties(properties).run();
    }

    record Limit(int limit) {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {

        @Bean
        Registration registration() {
            return TestRegistration.of("demo", Map.of());
        }

        @Bean
        TestRuleProcessor testRuleProcessor() {
            return new TestRuleProcessor();
        }
    }

    /**
     * The application's part: its rules, their property delegates and its converter factory.
     */
    static class TestRuleProcessor implements RuleProcessor {

        final Delegate capacity = new Delegate();

        final Delegate shared = new Delegate();

        final List<BaseRuleConfigResource<?>> registered = new CopyOnWriteArrayList<>();

        @Override
        public RuleBeanInfo<?>[] getBeanInfos() {
            return new RuleBeanInfo<?>[]{
                    new RuleBeanInfo<>("order", "DriverCapacityRule", Limit.class, capacity, false),
                    new RuleBeanInfo<>("order", "sharedLimit", Limit.class, shared, true)};
        }

        @Override
        public String getConverterFactoryBeanName(String fileExtension) {
            return ConverterFactoryBean.class.getName();
        }

        @Override
        public void registerProperty(BaseRuleConfigResource<?> ruleConfigResource) {
            registered.add(ruleConfigResource);
        }
    }

    static class Delegate implements RulePropertyDelegate<Limit, DynamicRuleProperty<Limit>> {

        final DynamicRuleProperty<Limit> property = new DynamicRuleProperty<>();

        final List<Limit> values = new CopyOnWriteArrayList<>();

        Delegate() {
            property.addListener(new AbstractSimplePropertyListener<>() {
                @Override
                public void configUpdate(Limit limit) {
                    values.add(limit);
                }
            });
        }

        @Override
        public DynamicRuleProperty<Limit> getRuleProperty() {
            return property;
        }

        @Override
        public void updateValue(Limit limit) {
            property.updateValue(limit);
        }
    }

    public static class ConverterFactoryBean implements FactoryBean<RuleConverter<Object>> {

        private ObjectMapper objectMapper;

        private Class<?> ruleClass;

        public void setObjectMapper(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        public void setRuleClass(Class<?> ruleClass) {
            this.ruleClass = ruleClass;
        }

        @Override
        public RuleConverter<Object> getObject() {
            return content -> {
                try {
                    return objectMapper.readValue(content, ruleClass);
                } catch (Exception e) {
                    throw new IllegalArgumentException(e);
                }
            };
        }

        @Override
        public Class<?> getObjectType() {
            return RuleConverter.class;
        }
    }
}
