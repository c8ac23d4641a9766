/*
 * Stand-in for the maker's library org.ralmemex.aop, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.aop.utils;

import java.util.LinkedHashSet;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;

import org.ralmemex.exception.CommonException;

public final class ServiceLoaderUtils {

    private ServiceLoaderUtils() {
    }

    /**
     * Every registered implementation of the service, in the order the service files list them.
     */
    public static <T> Set<T> getService(Class<T> serviceClass) throws CommonException {
        Set<T> services = new LinkedHashSet<>();
        try {
            ServiceLoader.load(serviceClass, Thread.currentThread().getContextClassLoader()).forEach(services::add);
        } catch (ServiceConfigurationError e) {
            throw new CommonException("Cannot load services of " + serviceClass.getName(), e);
        }
        return services;
    }
}
