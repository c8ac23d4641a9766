/*
 * Stand-in for the maker's library org.ralmemex.exception, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.exception.web;

/**
 * A bean that turns exceptions of its type into a web response.
 */
public interface ExceptionProcessCustomizer {

    Class<?> getType();

    ExceptionProcessResponse customize(Throwable exception);
}
