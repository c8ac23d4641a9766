/*
 * Copies a call's trace id, span id and strategy headers into SLF4J's MDC so that log lines
 * written during the call can print them. loggerClear takes them out again. The MDC is held per
 * thread, so loggerClear has to run on the thread that ran loggerOutput for its removals to apply.
 * The enable switch gates only loggerOutput; loggerClear always removes.
 */
package org.ralmemex.cloud.strategy.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.constants.HeaderConstants;
import org.ralmemex.cloud.strategy.constants.StrategyConstants;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Puts the call's trace ids and strategy headers into the logging MDC when the logger is enabled,
 * as key=value or as the bare value, and logs them when debug output is on.
 */
public class DefaultStrategyLogger implements StrategyLogger {

    private static final Logger logger = LoggerFactory.getLogger(DefaultStrategyLogger.class);

    private final BaseRequestStrategyContext baseRequestStrategyContext;
    private final RegistrationContext registrationContext;
    private final StrategyMonitorContext strategyMonitorContext;
    private final StrategyProperties strategyProperties;

    public DefaultStrategyLogger(BaseRequestStrategyContext baseRequestStrategyContext, RegistrationContext registrationContext,
                                 StrategyMonitorContext strategyMonitorContext, StrategyProperties strategyProperties) {
        this.baseRequestStrategyContext = baseRequestStrategyContext;
        this.registrationContext = registrationContext;
        this.strategyMonitorContext = strategyMonitorContext;
        this.strategyProperties = strategyProperties;
    }

    @Override
    public void loggerOutput(Map<String, String> strategyHeaders) {
        if (!strategyProperties.isLoggerEnabled()) {
            return;
        }
        // Trace and span ids go in first, so a strategy header with the same key overwrites them
        // through putAll.
        Map<String, String> values = new LinkedHashMap<>();
        values.put(StrategyConstants.TRACE_ID, strategyMonitorContext.getTraceId());
        values.put(StrategyConstants.SPAN_ID, strategyMonitorContext.getSpanId());
        values.putAll(strategyHeaders);
        values.forEach((key, value) -> {
            // Null values are skipped rather than stored, for example the trace id when neither an
            // adapter nor a tracer exists.
            if (value != null) {
                // With the key shown, header c-d-version with value 1.0 is stored as
                // "c-d-version=1.0", otherwise as "1.0". A console pattern of [%X{c-d-version}]
                // then prints [c-d-version=1.0].
                MDC.put(key, strategyProperties.isLoggerMdcKeyShown() ? key + "=" + value : value);
            }
        });
        // The summary is written at info level, and it is gated by the debug switch in
        // StrategyProperties rather than by the logger's own level.
        if (strategyProperties.isLoggerDebugEnabled()) {
            logger.info("Strategy of {} calling with version route {}: {}", registrationContext.getServiceId(),
                    baseRequestStrategyContext.getVersionRoute(), values);
        }
    }

    @Override
    public void loggerClear() {
        MDC.remove(StrategyConstants.TRACE_ID);
        MDC.remove(StrategyConstants.SPAN_ID);
        // Header keys are not passed to loggerClear, so they are found by prefix. The removals
        // iterate over a copy so that the MDC is not changed while it is being walked, and the
        // copy is null when the MDC holds nothing.
        Map<String, String> context = MDC.getCopyOfContextMap();
        if (context != null) {
            context.keySet().stream().filter(key -> key.startsWith(HeaderConstants.C_D_PREFIX)).forEach(MDC::remove);
        }
    }
}
