/*
 * Shared header assembly for the Feign, RestTemplate and WebClient strategy interceptors. Each
 * calls getStrategyHeaders with its own client's core-header switch and merges the map into its
 * outgoing request. The RestTemplate and WebClient interceptors then call clearMonitor. Logger and
 * alarm beans are looked up through the application context on every call, so the interceptors
 * work whether or not those beans exist.
 */
package org.ralmemex.cloud.strategy.interceptor;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.context.SpringContext;
import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.constants.HeaderConstants;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.monitor.StrategyAlarm;
import org.ralmemex.cloud.strategy.monitor.StrategyLogger;

/**
 * The headers an outgoing call carries: the incoming request's c-d-* headers and custom headers,
 * and, when core header transmission is on for the client, the local service's own headers. The
 * call is handed to the strategy logger and alarm when they exist.
 */
public abstract class AbstractStrategyInterceptor {

    /**
     * Source of the incoming request's headers, read on the thread that makes the outgoing call.
     */
    protected final BaseRequestStrategyContext baseRequestStrategyContext;

    protected final RegistrationContext registrationContext;

    protected final StrategyProperties strategyProperties;

    protected AbstractStrategyInterceptor(BaseRequestStrategyContext baseRequestStrategyContext,
                                          RegistrationContext registrationContext, StrategyProperties strategyProperties) {
        this.baseRequestStrategyContext = baseRequestStrategyContext;
        this.registrationContext = registrationContext;
        this.strategyProperties = strategyProperties;
    }

    /**
     * Builds a new map on each call. Incoming headers come first in insertion order, followed by
     * the local service's core headers.
     */
    protected Map<String, String> getStrategyHeaders(boolean coreHeaderTransmissionEnabled) {
        Map<String, String> headers = new LinkedHashMap<>();
        Enumeration<String> headerNames = baseRequestStrategyContext.getHeaderNames();
        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            // The prefix match ignores case. Configured custom header names also match regardless
            // of case, so X-Trace-Id matches a configured x-trace-id.
            if (StringUtils.startsWithIgnoreCase(headerName, HeaderConstants.C_D_PREFIX)
                    || strategyProperties.getCustomHeaders().stream().anyMatch(headerName::equalsIgnoreCase)) {
                // Keys are lowercased, so differently cased copies of one name collapse into a
                // single entry. getHeader supplies one value per name.
                headers.put(headerName.toLowerCase(), baseRequestStrategyContext.getHeader(headerName));
            }
        }
        // Put after the incoming headers, so an incoming entry with an identical key is replaced
        // by the local service's value.
        if (coreHeaderTransmissionEnabled) {
            headers.put(HeaderConstants.C_D_SERVICE_ID, registrationContext.getServiceId());
            headers.put(HeaderConstants.C_D_SERVICE_ADDRESS, registrationContext.getHost() + ":" + registrationContext.getPort());
            headers.put(HeaderConstants.C_D_SERVICE_TYPE, registrationContext.getServiceType());
            headers.put(HeaderConstants.C_D_SERVICE_VERSION, registrationContext.getVersion());
            headers.put(HeaderConstants.C_D_SERVICE_REGION, registrationContext.getRegion());
            headers.put(HeaderConstants.C_D_SERVICE_ZONE, registrationContext.getZone());
            headers.put(HeaderConstants.C_D_SERVICE_GROUP, registrationContext.getGroup());
        }
        // The logger and the alarm run only if such beans exist. Both receive this same map
        // object, which is also what gets returned.
        SpringContext.get().getBeanFactory().getBeanProvider(StrategyLogger.class).ifAvailable(logger -> logger.loggerOutput(headers));
        SpringContext.get().getBeanFactory().getBeanProvider(StrategyAlarm.class).ifAvailable(alarm -> alarm.alarm(headers));
        return headers;
    }

    /**
     * Clears the logger's per-call state, when a logger bean exists.
     */
    protected void clearMonitor() {
        SpringContext.get().getBeanFactory().getBeanProvider(StrategyLogger.class).ifAvailable(StrategyLogger::loggerClear);
    }
}
