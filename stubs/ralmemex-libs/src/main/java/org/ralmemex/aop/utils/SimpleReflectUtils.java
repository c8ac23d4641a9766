/*
 * Stand-in for the maker's library org.ralmemex.aop, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.aop.utils;

import org.ralmemex.exception.CommonException;
import org.ralmemex.exception.CommonRuntimeException;

public final class SimpleReflectUtils {

    private SimpleReflectUtils() {
    }

    /**
     * Creates an instance through its no-argument constructor.
     */
    public static Object instance(Class<?> clazz) throws CommonException {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new CommonException("Cannot create " + clazz.getName(), e);
        }
    }

    /**
     * Creates an instance through the constructor with the given parameter types, which the
     * arguments fill.
     */
    public static Object instance(Class<?> clazz, Class<?>[] parameterTypes, Object... args) {
        try {
            return clazz.getDeclaredConstructor(parameterTypes).newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new CommonRuntimeException("Cannot create " + clazz.getName(), e);
        }
    }
}
