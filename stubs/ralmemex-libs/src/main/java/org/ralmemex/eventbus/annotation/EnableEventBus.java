/*
 * Stand-in for the maker's library org.ralmemex.eventbus, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.eventbus.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.ralmemex.eventbus.core.EventBusControllerFactory;
import org.springframework.context.annotation.Import;

/**
 * Defines the EventBusControllerFactory bean.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Import(EventBusControllerFactory.class)
public @interface EnableEventBus {
}
