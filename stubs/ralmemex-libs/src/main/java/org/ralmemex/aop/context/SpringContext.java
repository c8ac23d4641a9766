/*
 * Stand-in for the maker's library org.ralmemex.aop, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.aop.context;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * Holds the running application context, set by the start-up hooks when the context is prepared.
 */
public final class SpringContext {

    private static volatile SpringContext current;

    private final ConfigurableApplicationContext context;

    private SpringContext(ConfigurableApplicationContext context) {
        this.context = context;
    }

    public static void set(ConfigurableApplicationContext context) {
        current = new SpringContext(context);
    }

    public static SpringContext get() {
        return current;
    }

    public ConfigurableListableBeanFactory getBeanFactory() {
        return context.getBeanFactory();
    }

    public ConfigurableEnvironment getEnvironment() {
        return context.getEnvironment();
    }

    public String getApplicationName() {
        return context.getEnvironment().getProperty("spring.application.name");
    }
}
