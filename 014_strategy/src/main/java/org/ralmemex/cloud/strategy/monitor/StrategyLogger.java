/*
 * loggerOutput and loggerClear form a pair around each call; loggerClear undoes what loggerOutput
 * put in.
 */
package org.ralmemex.cloud.strategy.monitor;

import java.util.Map;

/**
 * 策略日志：调用的策略写入日志上下文
 */
public interface StrategyLogger {

    /**
     * @param strategyHeaders 调用携带的策略头
     */
    void loggerOutput(Map<String, String> strategyHeaders);

    void loggerClear();
}
