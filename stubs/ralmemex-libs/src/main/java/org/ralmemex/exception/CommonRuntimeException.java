/*
 * Stand-in for the maker's library org.ralmemex.exception, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.exception;

public class CommonRuntimeException extends RuntimeException {

    public CommonRuntimeException(String message) {
        super(message);
    }

    public CommonRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
