/*
 * Stand-in for the maker's library org.ralmemex.exception, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.exception.web;

public class ExceptionProcessResponse {

    private final int status;

    private final String message;

    public ExceptionProcessResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
