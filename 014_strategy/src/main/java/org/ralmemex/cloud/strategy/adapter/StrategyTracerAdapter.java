package org.ralmemex.cloud.strategy.adapter;

import java.util.Map;

/**
 * 策略追踪器适配器
 */
public interface StrategyTracerAdapter {

    /**
     * 获取追踪标识
     */
    String getTraceId();

    /**
     * 获取跨度id
     */
    String getSpanId();

    /**
     * 获取自定义Maps
     */
    Map<String,String> getCustomizationMap();
}
