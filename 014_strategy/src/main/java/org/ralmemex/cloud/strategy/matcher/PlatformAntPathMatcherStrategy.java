/*
 * Matches a value against an Ant-style pattern by passing the pattern first and the value second
 * to one AntPathMatcher, which the instance holds and reuses.
 */
package org.ralmemex.cloud.strategy.matcher;

import org.springframework.util.AntPathMatcher;

/**
 * Ant-style patterns, such as 1.* or 10.0.?.1.
 */
public class PlatformAntPathMatcherStrategy implements PlatformMatcherStrategy {

    private final AntPathMatcher matcher = new AntPathMatcher();

    @Override
    public boolean match(String targetPattern, String value) {
        return matcher.match(targetPattern, value);
    }
}
