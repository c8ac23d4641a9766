/*
 * Stand-in for the maker's library org.ralmemex.exception, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.exception;

public final class ExceptionWrapUtils {

    private ExceptionWrapUtils() {
    }

    /**
     * Wraps any error as the framework's unchecked error, keeping it as the cause.
     */
    public static CattleException wrap(Throwable e) {
        return new CattleException(e.getMessage(), e);
    }

    /**
     * Turns a checked framework error into an unchecked one.
     */
    public static CommonRuntimeException wrapRuntime(CommonException e) {
        return new CommonRuntimeException(e.getMessage(), e);
    }
}
