/*
 * Boots a non-web Spring Boot app with the cattle Polaris discovery module. The first test checks
 * that one cattle.cloud.discovery.polaris address and namespace reach both
 * PolarisContextProperties and PolarisDiscoveryProperties, along with register-enabled and the
 * version. It also checks that the metadata content gains the custom entries, the application name
 * and the version. The second test checks that a blank address fails startup with a
 * CattleException in the cause chain. start drops Polaris's failure listener so that the failure
 * reaches the test.
 */
package org.ralmemex.cloud.discovery.polaris;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.tencent.cloud.common.metadata.config.MetadataLocalProperties;
import com.tencent.cloud.polaris.PolarisDiscoveryProperties;
import com.tencent.cloud.polaris.context.config.PolarisContextProperties;
import com.tencent.cloud.polaris.context.listener.FailedEventApplicationListener;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.ralmemex.exception.CattleException;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class PolarisDiscoveryPropertiesProcessorTest {

    @Test
    void settingsAreCopiedOntoThePolarisClient() {
        // A single namespace setting is expected to fill both the context and the discovery
        // properties.
        try (ConfigurableApplicationContext context = start(
                "cattle.cloud.discovery.polaris.address=grpc://127.0.0.1:18091",
                "cattle.cloud.discovery.polaris.namespace=ns1",
                "cattle.cloud.discovery.polaris.register-enabled=false",
                "cattle.cloud.discovery.version=1.2",
                "cattle.cloud.discovery.metadata.content.team=core")) {
            PolarisContextProperties contextProperties = context.getBean(PolarisContextProperties.class);
            assertThat(contextProperties.getAddress()).isEqualTo("grpc://127.0.0.1:18091");
            assertThat(contextProperties.getNamespace()).isEqualTo("ns1");
            PolarisDiscoveryProperties discoveryProperties = context.getBean(PolarisDiscoveryProperties.class);
            assertThat(discoveryProperties.getNamespace()).isEqualTo("ns1");
            assertThat(discoveryProperties.isRegisterEnabled()).isFalse();
            // The version appears in two places: on the discovery properties and as the "version"
            // metadata entry checked below.
            assertThat(discoveryProperties.getVersion()).isEqualTo("1.2");
            assertThat(context.getBean(MetadataLocalProperties.class).getContent()).containsEntry("team", "core")
                    .containsEntry("application-name", "demo").containsEntry("version", "1.2");
        }
    }

    @Test
    void blankAddressIsRefused() {
        // No address is given, so run throws, close is never reached, and catchThrowable keeps the
        // failure.
        Throwable failure = catchThrowable(() -> start().close());
        // The whole cause chain is searched because Spring wraps the original exception.
        assertThat(ExceptionUtils.getThrowableList(failure)).hasAtLeastOneElementOfType(CattleException.class);
    }

    private static ConfigurableApplicationContext start(String... properties) {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(Application.class);
        // Polaris ends the JVM when an application fails to start; the refusal is checked here instead
        builder.application().setListeners(builder.application().getListeners().stream()
                .filter(listener -> !(listener instanceof FailedEventApplicationListener)).toList());
        // The filtered listener list is set on the SpringApplication before run, because run is
        // where listeners receive the failure event. All other listeners are kept.
        return builder.web(WebApplicationType.NONE).properties("spring.application.name=demo").properties(properties).run();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }
}
