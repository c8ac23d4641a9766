/*
 * Stand-in for the maker's library org.ralmemex.exception, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.exception.web;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ralmemex.utils.exception.BaseExceptionCustomizer;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * Web exception handler: the first customizer bean whose type matches the thrown exception gives
 * the status and body, the {@link BaseExceptionCustomizer} beans before the others; the body carries
 * "error-code", "message" and "response" and the answer a "source: cattle" header. An exception no
 * customizer takes is left to Spring's own handling.
 */
@AutoConfiguration
@RestControllerAdvice
@ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.SERVLET)
public class ExceptionProcessHandler {

    private final List<ExceptionProcessCustomizer> customizers;

    private final List<BaseExceptionCustomizer> baseCustomizers;

    public ExceptionProcessHandler(ObjectProvider<ExceptionProcessCustomizer> customizers,
                                   ObjectProvider<BaseExceptionCustomizer> baseCustomizers) {
        this.customizers = customizers.orderedStream().toList();
        this.baseCustomizers = baseCustomizers.orderedStream().toList();
    }

    @ExceptionHandler(Throwable.class)
    public ResponseEntity<Map<String, Object>> handle(Throwable exception) throws Throwable {
        for (BaseExceptionCustomizer customizer : baseCustomizers) {
            if (customizer.getType().isInstance(exception)) {
                org.ralmemex.utils.exception.ExceptionProcessResponse response = customizer.processException(exception);
                return answer(response.getStatus(), response.getCode(), response.getMessage(), response.getResponse());
            }
        }
        for (ExceptionProcessCustomizer customizer : customizers) {
            if (customizer.getType().isInstance(exception)) {
                ExceptionProcessResponse response = customizer.customize(exception);
                return answer(response.getStatus(), null, response.getMessage(), null);
            }
        }
        throw exception;
    }

    private static ResponseEntity<Map<String, Object>> answer(int status, Integer code, String message, String response) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("error-code", code);
        body.put("message", message);
        body.put("response", response);
        return ResponseEntity.status(status).header("source", "cattle").body(body);
    }
}
