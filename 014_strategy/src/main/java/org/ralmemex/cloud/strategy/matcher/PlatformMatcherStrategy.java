package org.ralmemex.cloud.strategy.matcher;

/**
 * Pattern semantics are supplied by the implementation.
 */
public interface PlatformMatcherStrategy {
        /**
         * 是否匹配
         *
         * @param targetPattern  目标表达式
         * @param value          对比值
         * @return boolean 是否符合
         */
        boolean match(String targetPattern, String value);
}
