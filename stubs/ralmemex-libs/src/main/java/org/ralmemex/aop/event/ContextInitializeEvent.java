/*
 * Stand-in for the maker's library org.ralmemex.aop, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.aop.event;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * Run when the bean factory is ready, before any bean post-processor is registered; found through
 * ServiceLoader.
 */
public interface ContextInitializeEvent {

    void execute(ConfigurableListableBeanFactory beanFactory, Environment environment) throws Throwable;
}
