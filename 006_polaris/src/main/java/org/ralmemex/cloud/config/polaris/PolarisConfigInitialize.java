/*
 * At application start, before the context exists, switches off Polaris config's import check by
 * setting a JVM system property.
 */
package org.ralmemex.cloud.config.polaris;

import org.ralmemex.aop.event.StartingEvent;
import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;

public class PolarisConfigInitialize implements StartingEvent {
    @Override
    public void execute(ConfigurableBootstrapContext bootstrapContext, SpringApplication application, String[] args) throws Throwable {
        // As a system property, it is visible to the environment the application builds later.
        System.setProperty("spring.cloud.polaris.config.import-check.enabled", Boolean.FALSE.toString());
    }
}
