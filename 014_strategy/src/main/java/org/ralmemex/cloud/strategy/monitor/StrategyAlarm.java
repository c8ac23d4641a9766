package org.ralmemex.cloud.strategy.monitor;

import java.util.Map;

/**
 * 策略告警：调用的策略作为告警事件发布
 */
public interface StrategyAlarm {

    /**
     * @param strategyHeaders 调用携带的策略头
     */
    void alarm(Map<String, String> strategyHeaders);
}
