/*
 * Runs the test application against Polaris config files kept on local disk. It points the SDK's
 * local data source at a temporary folder, so rule files are written there directly. One test
 * checks the first load and a live change; the other checks that a missing address stops startup.
 * The start helper removes the Polaris listener that stops the JVM, so the tests can inspect a
 * failed startup.
 */
package org.ralmemex.cloud.config.polaris;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowable;

import com.tencent.cloud.polaris.config.config.PolarisConfigProperties;
import com.tencent.cloud.polaris.context.config.PolarisContextProperties;
import com.tencent.cloud.polaris.context.listener.FailedEventApplicationListener;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.awaitility.Awaitility;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.ralmemex.cloud.config.rule.TestRuleProcessor;
import org.ralmemex.cloud.config.rule.TestRuleProcessor.Limit;
import org.ralmemex.exception.CattleException;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * Rule resources from Polaris config files, on the SDK's local file data source.
 */
class PolarisRuleConfigTest {

    /** one folder for the class: the Polaris SDK keeps its config context for the JVM */
    @TempDir
    static Path root;

    @Test
    void ruleFollowsItsPolarisFile() throws Exception {
        // the SDK keeps each file as namespace#group#name.yaml, with its content, md5 and version
        Path file = root.resolve("default#order#driver-capacity-demo.json.yaml");
        // Written before startup, so the first read finds a limit of 3. The "default" prefix
        // matches the namespace checked below.
        Files.writeString(file, "content: '{\"limit\":3}'\nmd5: a\nversion: 1\n");
        // An address is still required by the startup even though files are read locally.
        try (ConfigurableApplicationContext context = start("cattle.cloud.config.polaris.address=grpc://127.0.0.1:18091")) {
            TestRuleProcessor processor = context.getBean(TestRuleProcessor.class);
            assertThat(processor.capacity.values).containsExactly(new Limit(3));

            // Rewrites the same file with new content, md5 and version. Since values keeps every
            // delivery, the await expects 3 then 4.
            Files.writeString(file, "content: '{\"limit\":4}'\nmd5: b\nversion: 2\n");
            Awaitility.await().untilAsserted(() -> assertThat(processor.capacity.values).containsExactly(new Limit(3), new Limit(4)));

            assertThat(context.getBean(PolarisConfigProperties.class).getAddress()).isEqualTo("grpc://127.0.0.1:18091");
            assertThat(context.getBean(PolarisContextProperties.class).getNamespace()).isEqualTo("default");
            // The startup sets this system property to turn off the config import check.
            assertThat(System.getProperty("spring.cloud.polaris.config.import-check.enabled")).isEqualTo("false");
        }
    }

    @Test
    void blankAddressIsRefused() {
        // No address is given, so startup must fail with a CattleException somewhere in the cause
        // chain.
        Throwable failure = catchThrowable(() -> start().close());
        assertThat(ExceptionUtils.getThrowableList(failure)).hasAtLeastOneElementOfType(CattleException.class);
    }

    private ConfigurableApplicationContext start(String... properties) {
        SpringApplicationBuilder builder = new SpringApplicationBuilder(TestRuleProcessor.Application.class);
        // Polaris ends the JVM when an application fails to start; the refusal is checked here instead
        builder.application().setListeners(builder.application().getListeners().stream()
                .filter(listener -> !(listener instanceof FailedEventApplicationListener)).toList());
        // The command-line arguments import Polaris config optionally and read the files from the
        // class's temporary folder.
        return builder.web(WebApplicationType.NONE)
                .properties("spring.application.name=demo", "cattle.cloud.config.rule.enabled=true")
                .properties(properties).run("--spring.config.import=optional:polaris",
                        "--spring.cloud.polaris.config.data-source=local",
                        "--spring.cloud.polaris.config.local-file-root-path=" + root);
    }
}
