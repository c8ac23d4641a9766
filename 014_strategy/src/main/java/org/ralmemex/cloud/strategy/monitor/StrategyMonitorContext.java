/*
 * Both getters resolve the same way, so a trace id and span id always come from the same source.
 * Once an adapter is present the tracer is never asked, even if the adapter returns null. With
 * neither collaborator present, both getters return null. Both collaborators are fixed at
 * construction.
 */
package org.ralmemex.cloud.strategy.monitor;

import org.ralmemex.cloud.strategy.adapter.StrategyTracerAdapter;

/**
 * 策略监控上下文：追踪标识取自追踪适配器，没有适配器时取自追踪器
 */
public class StrategyMonitorContext {

    private final StrategyTracer strategyTracer;

    private final StrategyTracerAdapter strategyTracerAdapter;

    public StrategyMonitorContext(StrategyTracer strategyTracer, StrategyTracerAdapter strategyTracerAdapter) {
        this.strategyTracer = strategyTracer;
        this.strategyTracerAdapter = strategyTracerAdapter;
    }

    public String getTraceId() {
        if (strategyTracerAdapter != null) {
            return strategyTracerAdapter.getTraceId();
        }
        return strategyTracer != null ? strategyTracer.getTraceId() : null;
    }

    public String getSpanId() {
        if (strategyTracerAdapter != null) {
            return strategyTracerAdapter.getSpanId();
        }
        return strategyTracer != null ? strategyTracer.getSpanId() : null;
    }
}
