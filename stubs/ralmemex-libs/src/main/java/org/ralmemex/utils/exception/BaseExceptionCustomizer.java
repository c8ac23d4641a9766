/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.exception;

/**
 * A bean that turns exceptions of its type, and of its subtypes, into a web response.
 */
public abstract class BaseExceptionCustomizer {

    private final Class<? extends Throwable> type;

    protected BaseExceptionCustomizer(Class<? extends Throwable> type) {
        this.type = type;
    }

    public Class<? extends Throwable> getType() {
        return type;
    }

    public abstract ExceptionProcessResponse processException(Throwable exception);
}
