/*
 * Stand-in for the maker's library org.ralmemex.utils, which no registry serves: a small working replacement
 * written from this project's callers, with only the members they call.
 */
package org.ralmemex.utils.auxiliary;

public final class StringUtils {

    private StringUtils() {
    }

    /**
     * driverCapacity gives driver-capacity.
     */
    public static String camel2Hyphen(String value) {
        StringBuilder builder = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (Character.isUpperCase(c)) {
                if (i > 0) {
                    builder.append('-');
                }
                builder.append(Character.toLowerCase(c));
            } else {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * driver-capacity-converter gives driverCapacityConverter.
     */
    public static String hyphen2Camel(String value) {
        StringBuilder builder = new StringBuilder(value.length());
        boolean upper = false;
        for (char c : value.toCharArray()) {
            if (c == '-') {
                upper = builder.length() > 0;
            } else {
                builder.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return builder.toString();
    }
}
