/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.auxiliary;

import java.util.Map;

public final class MapUtils {

    private MapUtils() {
    }

    /**
     * The value under the key, or null when the map is null or holds no value for it.
     */
    public static <K, V> V getObject(Map<K, V> map, K key) {
        return getObject(map, key, null);
    }

    /**
     * The value under the key, or the default when the map is null or holds no value for it.
     */
    public static <K, V> V getObject(Map<K, V> map, K key, V defaultValue) {
        if (map == null) {
            return defaultValue;
        }
        V value = map.get(key);
        return value != null ? value : defaultValue;
    }
}
