/*
 * StrategyMonitorContext reads these ids only when it has no tracer adapter.
 */
package org.ralmemex.cloud.strategy.monitor;

/**
 * 策略追踪器(应用定义的Bean)：当前调用的追踪标识
 */
public interface StrategyTracer {

    String getTraceId();

    String getSpanId();
}
