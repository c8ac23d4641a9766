/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.reflect;

public final class ClassUtils {

    private ClassUtils() {
    }

    /**
     * The named class, or null when it is not on the class path.
     */
    public static Class<?> getClass(String className, boolean initialize) {
        try {
            return Class.forName(className, initialize, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
