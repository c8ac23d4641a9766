/*
 * At application start, before the context exists, sets a system property that turns off the
 * Spring Cloud Nacos config import check, so a missing Nacos entry in spring.config.import is not
 * reported.
 */
package org.ralmemex.cloud.config.nacos;

import org.ralmemex.aop.event.StartingEvent;
import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;

public class NacosConfigInitialize implements StartingEvent {

    @Override
    public void execute(ConfigurableBootstrapContext context, SpringApplication application, String[] args) throws Throwable {
        System.setProperty("spring.cloud.nacos.config.import-check.enabled", Boolean.FALSE.toString());
    }

}
