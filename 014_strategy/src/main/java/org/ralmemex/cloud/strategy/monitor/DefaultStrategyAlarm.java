/*
 * Builds the alarm map in a fixed order of precedence and then hands it off for asynchronous
 * publishing. The caller's strategy headers go in first. The service id and version route only
 * fill gaps. The trace and span ids then overwrite any header with the same key, and the tracer
 * adapter's customization entries are applied last, so they win over everything before them.
 */
package org.ralmemex.cloud.strategy.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.event.CloudEventWrapper;
import org.ralmemex.cloud.strategy.adapter.StrategyTracerAdapter;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.constants.HeaderConstants;
import org.ralmemex.cloud.strategy.constants.StrategyConstants;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.event.StrategyAlarmEvent;

/**
 * Publishes a StrategyAlarmEvent with the call's strategy headers, trace ids and the tracer
 * adapter's own entries when the alarm is enabled.
 */
public class DefaultStrategyAlarm implements StrategyAlarm {

    private final BaseRequestStrategyContext baseRequestStrategyContext;
    private final RegistrationContext registrationContext;
    private final StrategyMonitorContext strategyMonitorContext;
    private final CloudEventWrapper eventWrapper;
    private final StrategyProperties strategyProperties;
    private final StrategyTracerAdapter strategyTracerAdapter;

    public DefaultStrategyAlarm(BaseRequestStrategyContext baseRequestStrategyContext, RegistrationContext registrationContext,
                                StrategyMonitorContext strategyMonitorContext, CloudEventWrapper eventWrapper,
                                StrategyProperties strategyProperties, StrategyTracerAdapter strategyTracerAdapter) {
        this.baseRequestStrategyContext = baseRequestStrategyContext;
        this.registrationContext = registrationContext;
        this.strategyMonitorContext = strategyMonitorContext;
        this.eventWrapper = eventWrapper;
        this.strategyProperties = strategyProperties;
        this.strategyTracerAdapter = strategyTracerAdapter;
    }

    @Override
    public void alarm(Map<String, String> strategyHeaders) {
        if (!strategyProperties.isAlarmEnabled()) {
            return;
        }
        // Copying into a new LinkedHashMap leaves the caller's map untouched and keeps the header
        // order ahead of the entries added below.
        Map<String, String> alarmMap = new LinkedHashMap<>(strategyHeaders);
        // putIfAbsent keeps a c-d-service-id header that the call already carries. It fills the
        // key only when the key is missing or mapped to null, and the version line below behaves
        // the same way.
        alarmMap.putIfAbsent(HeaderConstants.C_D_SERVICE_ID, registrationContext.getServiceId());
        alarmMap.putIfAbsent(HeaderConstants.C_D_VERSION, baseRequestStrategyContext.getVersionRoute());
        // A plain put overwrites a header of the same name. The value can be null when
        // StrategyMonitorContext has neither an adapter nor a tracer, and LinkedHashMap accepts
        // that.
        alarmMap.put(StrategyConstants.TRACE_ID, strategyMonitorContext.getTraceId());
        alarmMap.put(StrategyConstants.SPAN_ID, strategyMonitorContext.getSpanId());
        // The adapter is optional, and a null adapter or a null customization map just skips this
        // step.
        if (strategyTracerAdapter != null && strategyTracerAdapter.getCustomizationMap() != null) {
            alarmMap.putAll(strategyTracerAdapter.getCustomizationMap());
        }
        // Publishing is asynchronous, so subscribers may receive the event after alarm has
        // returned. The test waits for it with Awaitility.
        eventWrapper.asyncPublish(new StrategyAlarmEvent(alarmMap));
    }
}
