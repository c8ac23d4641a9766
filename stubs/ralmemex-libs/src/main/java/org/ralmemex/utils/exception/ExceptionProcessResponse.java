/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.exception;

public class ExceptionProcessResponse {

    private final int status;

    private final Integer code;

    private final String message;

    private final String response;

    public ExceptionProcessResponse(int status, Integer code, String message, String response) {
        this.status = status;
        this.code = code;
        this.message = message;
        this.response = response;
    }

    public int getStatus() {
        return status;
    }

    public Integer getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getResponse() {
        return response;
    }
}
