/*
 * Launcher for the real Eureka server (spring-cloud-starter-netflix-eureka-server from Maven
 * Central), for the tests and the example application. Not part of the starters.
 */
package org.ralmemex.stubs.eureka;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.netflix.eureka.server.EnableEurekaServer;
import org.springframework.context.ConfigurableApplicationContext;

/**
 * A standalone Eureka server that answers registrations at once (no response cache, no
 * self-preservation).
 */
@SpringBootApplication
@EnableEurekaServer
public class EurekaServerLauncher {

    /**
     * Given as arguments, so that an application's settings on the same class path (the tests)
     * do not change the server.
     */
    private static final String[] SETTINGS = {
            "--spring.application.name=eureka-server",
            "--eureka.client.enabled=true",
            "--eureka.client.register-with-eureka=false",
            "--eureka.client.fetch-registry=false",
            "--eureka.server.enable-self-preservation=false",
            "--eureka.server.use-read-only-response-cache=false",
            // when the starters share the class path, their Eureka settings are the ones applied, and
            // the server stays open to its clients whatever security the application brings
            "--cattle.cloud.discovery.eureka.register-enabled=false",
            "--cattle.cloud.discovery.eureka.fetch-registry=false",
            "--spring.autoconfigure.exclude="
                    + "org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration,"
                    + "org.springframework.boot.autoconfigure.security.servlet.SecurityFilterAutoConfiguration,"
                    + "org.springframework.boot.actuate.autoconfigure.security.servlet.ManagementWebSecurityAutoConfiguration,"
                    + "org.ralmemex.cloud.addons.druid.DruidAdminAutoConfiguration",
    };

    /**
     * Starts the server on the port; 0 picks a free one.
     */
    public static ConfigurableApplicationContext start(int port) {
        return new SpringApplicationBuilder(EurekaServerLauncher.class).web(WebApplicationType.SERVLET)
                .run(ArrayUtils.add(SETTINGS, "--server.port=" + port));
    }

    public static void main(String[] args) {
        new SpringApplicationBuilder(EurekaServerLauncher.class).properties("server.port=8761")
                .run(ArrayUtils.addAll(SETTINGS, args));
    }
}
