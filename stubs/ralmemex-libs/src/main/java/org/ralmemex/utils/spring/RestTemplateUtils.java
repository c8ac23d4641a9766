/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.spring;

import org.springframework.web.client.RestTemplate;

/**
 * Helper around one RestTemplate.
 */
public class RestTemplateUtils {

    private final RestTemplate restTemplate;

    public RestTemplateUtils(RestTemplate restTemplate) {
        this.restTemplate = restTemplate;
    }

    public RestTemplate getRestTemplate() {
        return restTemplate;
    }
}
