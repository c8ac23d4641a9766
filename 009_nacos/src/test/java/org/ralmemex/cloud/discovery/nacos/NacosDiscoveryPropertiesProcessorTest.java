/*
 * Boots a non-web Spring Boot app with the cattle Nacos discovery module and no Nacos server. The
 * first test checks that every cattle.cloud.discovery.nacos setting, together with the version and
 * custom metadata, is copied onto Spring Cloud Alibaba's NacosDiscoveryProperties. The second
 * checks that starting without any address fails with a CattleException in the cause chain.
 */
package org.ralmemex.cloud.discovery.nacos;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.alibaba.cloud.nacos.NacosDiscoveryProperties;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.junit.jupiter.api.Test;
import org.ralmemex.exception.CattleException;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

class NacosDiscoveryPropertiesProcessorTest {

    @Test
    void settingsAreCopiedOntoTheNacosClient() {
        // Every setting is given explicitly, so the fallbacks to spring.cloud.nacos keys are not
        // used. Registration is also switched off here.
        try (ConfigurableApplicationContext context = start(
                "cattle.cloud.discovery.nacos.address=127.0.0.1:8848",
                "cattle.cloud.discovery.nacos.namespace=ns1",
                "cattle.cloud.discovery.nacos.username=user",
                "cattle.cloud.discovery.nacos.password=secret",
                "cattle.cloud.discovery.nacos.group=g1",
                "cattle.cloud.discovery.nacos.register-enabled=false",
                "cattle.cloud.discovery.version=1.2",
                "cattle.cloud.discovery.metadata.content.team=core")) {
            NacosDiscoveryProperties properties = context.getBean(NacosDiscoveryProperties.class);
            assertThat(properties.getServerAddr()).isEqualTo("127.0.0.1:8848");
            assertThat(properties.getNamespace()).isEqualTo("ns1");
            assertThat(properties.getUsername()).isEqualTo("user");
            assertThat(properties.getPassword()).isEqualTo("secret");
            assertThat(properties.getGroup()).isEqualTo("g1");
            assertThat(properties.isRegisterEnabled()).isFalse();
            // "application-name" comes from spring.application.name, which start sets; "version"
            // and "team" come from the cattle keys.
            assertThat(properties.getMetadata()).containsEntry("version", "1.2").containsEntry("team", "core")
                    .containsEntry("application-name", "demo");
        }
    }

    @Test
    void blankAddressIsRefused() {
        // With no properties and no spring.cloud.nacos address, the address stays blank. run
        // fails, and close is never reached.
        Throwable failure = catchThrowable(() -> start().close());
        // The CattleException may be wrapped by Spring's startup exceptions, so the whole cause
        // chain is searched.
        assertThat(ExceptionUtils.getThrowableList(failure)).hasAtLeastOneElementOfType(CattleException.class);
    }

    private static ConfigurableApplicationContext start(String... properties) {
        // The application name is added first, and the test's properties are added after it.
        return new SpringApplicationBuilder(Application.class).web(WebApplicationType.NONE)
                .properties("spring.application.name=demo").properties(properties).run();
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }
}
