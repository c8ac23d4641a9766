/*
 * Immutable request snapshot for plugins, built with the Lombok builder: headers, method and URL.
 */
package org.ralmemex.cloud.discovery.enhancement.plugin;

import java.net.URI;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import lombok.Builder;
import lombok.Getter;

/**
 * 请求信息
 */
@Getter
@Builder
public class RequestContext {

    private final HttpHeaders httpHeaders;

    private final HttpMethod httpMethod;

    private final URI url;
}
