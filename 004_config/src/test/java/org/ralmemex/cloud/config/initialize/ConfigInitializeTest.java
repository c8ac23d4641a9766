/*
 * Checks how config properties processors copy source settings onto beans. A processor whose type
 * matches its source properties changes only the beans it selects, and a processor of another type
 * makes startup fail. Both processors are public static classes with public no-argument
 * constructors.
 */
package org.ralmemex.cloud.config.initialize;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.processor.ConfigPropertiesProcessor;
import org.ralmemex.cloud.config.properties.BaseCloudConfigProperties;
import org.ralmemex.exception.CommonRuntimeException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;

class ConfigInitializeTest {

    @Test
    void serviceProcessorCopiesOntoMatchingBeanOnly() {
        // A non-web context with test.address set, which TestCloudConfigProperties reads in
        // overrideFromEnv.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(SourceConfig.class, TargetConfig.class)
                .web(WebApplicationType.NONE).properties("test.address=from-env").run()) {
            // TargetProcessor selects only Target, so Untouched keeps null.
            assertThat(context.getBean(Target.class).address).isEqualTo("from-env");
            assertThat(context.getBean(Untouched.class).address).isNull();
        }
    }

    @Test
    void processorOfAnotherTypeThanItsSourceIsRefused() {
        // MismatchedProcessor reports Polaris while its source TestCloudConfigProperties reports
        // Nacos; the root cause of the startup failure must be CommonRuntimeException.
        assertThatThrownBy(() -> new SpringApplicationBuilder(SourceConfig.class, MismatchedConfig.class)
                .web(WebApplicationType.NONE).run())
                .satisfies(e -> assertThat(ExceptionUtils.getRootCause(e)).isInstanceOf(CommonRuntimeException.class));
    }

    @Configuration
    static class SourceConfig {
        @Bean
        TestCloudConfigProperties testCloudConfigProperties() {
            return new TestCloudConfigProperties();
        }
    }

    @Configuration
    static class TargetConfig {
        @Bean
        Target target() {
            return new Target();
        }

        @Bean
        Untouched untouched() {
            return new Untouched();
        }
    }

    @Configuration
    static class MismatchedConfig {
        @Bean
        Mismatched mismatched() {
            return new Mismatched();
        }
    }

    /**
     * A Nacos-typed source whose address comes only from test.address.
     */
    static class TestCloudConfigProperties extends BaseCloudConfigProperties {
        @Override
        public ConfigType getType() {
            return ConfigType.Nacos;
        }

        @Override
        protected void overrideFromEnv(Environment environment) {
            // getProperty gives null when the key is absent, as in the mismatch test.
            setAddress(environment.getProperty("test.address"));
        }
    }

    static class Target {
        String address;
    }

    static class Untouched {
        String address;
    }

    static class Mismatched {
        String address;
    }

    public static class TargetProcessor implements ConfigPropertiesProcessor {
        @Override
        public ConfigType getType() {
            return ConfigType.Nacos;
        }

        @Override
        public boolean needProcess(Class<?> beanClass) {
            // An exact class match, so Untouched and any subclass are skipped.
            return beanClass == Target.class;
        }

        @Override
        public Class<? extends BaseCloudConfigProperties> getSourcePropertiesClass() {
            return TestCloudConfigProperties.class;
        }

        /**
         * Copies the address from the source properties; the cast relies on the bean being a
         * Target, the only class needProcess selects.
         */
        @Override
        public void process(ConfigurableListableBeanFactory beanFactory, Environment environment, Object bean,
                            BaseCloudConfigProperties sourceProperties) {
            ((Target) bean).address = sourceProperties.getAddress();
        }
    }

    /**
     * Inherits the Nacos source class and process but changes the type and target, so its type no
     * longer matches its source.
     */
    public static class MismatchedProcessor extends TargetProcessor {
        @Override
        public ConfigType getType() {
            return ConfigType.Polaris;
        }

        @Override
        public boolean needProcess(Class<?> beanClass) {
            return beanClass == Mismatched.class;
        }
    }
}
