/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.auxiliary;

import org.springframework.core.env.Environment;

public final class EnvUtils {

    private EnvUtils() {
    }

    public static String getApplicationName(Environment environment) {
        return environment.getProperty("spring.application.name");
    }

    /**
     * The servlet context path, or the WebFlux base path of a reactive application.
     */
    public static String getContextPath(Environment environment) {
        return environment.getProperty("server.servlet.context-path", environment.getProperty("spring.webflux.base-path"));
    }
}
