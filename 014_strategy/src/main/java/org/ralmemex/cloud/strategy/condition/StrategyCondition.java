package org.ralmemex.cloud.strategy.condition;

/**
 * 策略条件
 */
public interface StrategyCondition {

    /**
     * 判断表达式是否触发
     */
    boolean isTriggered(String expression);
}
