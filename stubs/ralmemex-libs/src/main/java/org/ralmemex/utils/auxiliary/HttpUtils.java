/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.auxiliary;

import java.time.Duration;

import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.web.client.RestTemplate;

public final class HttpUtils {

    private HttpUtils() {
    }

    /**
     * A RestTemplate whose connect and read timeouts are both the given number of seconds.
     */
    public static RestTemplate getRestTemplate(RestTemplateBuilder restTemplateBuilder, long timeoutSeconds) {
        Duration timeout = Duration.ofSeconds(timeoutSeconds);
        return restTemplateBuilder.setConnectTimeout(timeout).setReadTimeout(timeout).build();
    }
}
