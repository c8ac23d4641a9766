/*
 * Stand-in for the maker's library org.ralmemex.aop, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.aop.event;

import org.springframework.boot.ConfigurableBootstrapContext;
import org.springframework.boot.SpringApplication;

/**
 * Run when the application starts; implementations are found through ServiceLoader.
 */
public interface StartingEvent {

    void execute(ConfigurableBootstrapContext bootstrapContext, SpringApplication application, String[] args) throws Throwable;
}
