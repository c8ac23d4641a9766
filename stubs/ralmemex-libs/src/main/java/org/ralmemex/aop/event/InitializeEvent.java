/*
 * Stand-in for the maker's library org.ralmemex.aop, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.aop.event;

import org.springframework.context.ConfigurableApplicationContext;

/**
 * Run when the application context is prepared; found through ServiceLoader.
 */
public interface InitializeEvent {

    void execute(ConfigurableApplicationContext context) throws Throwable;
}
