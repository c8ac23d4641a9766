/*
 * Stand-in for the maker's library org.ralmemex.exception, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.exception;

/**
 * The framework's unchecked error.
 */
public class CattleException extends RuntimeException {

    public CattleException(String message) {
        super(message);
    }

    public CattleException(String message, Throwable cause) {
        super(message, cause);
    }
}
