/*
 * Immutable response snapshot built with the builder; the status is boxed, so an unset status
 * reads as null.
 */
package org.ralmemex.cloud.discovery.enhancement.plugin;

import org.springframework.http.HttpHeaders;

import lombok.Builder;
import lombok.Getter;

/**
 * 响应信息
 */
@Getter
@Builder
public class ResponseContext {

    private final Integer httpStatus;

    private final HttpHeaders httpHeaders;
}
