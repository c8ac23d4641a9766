/*
 * Exchange filter that copies each WebClient request with the strategy headers merged in,
 * following the WebClient core-header switch, and hands the copy to the next exchange function.
 */
package org.ralmemex.cloud.strategy.interceptor;

import java.util.Map;

import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

/**
 * Adds the strategy headers to every WebClient call; a header the call already sets is kept.
 */
public class WebClientStrategyInterceptor extends AbstractStrategyInterceptor implements ExchangeFilterFunction {

    public WebClientStrategyInterceptor(BaseRequestStrategyContext baseRequestStrategyContext,
                                        RegistrationContext registrationContext, StrategyProperties strategyProperties) {
        super(baseRequestStrategyContext, registrationContext, strategyProperties);
    }

    @Override
    public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
        // Computed when the filter is invoked, on the thread assembling the exchange, which is
        // where the incoming request context is bound.
        Map<String, String> headers = getStrategyHeaders(strategyProperties.isWebClientCoreHeaderTransmissionEnabled());
        // ClientRequest is immutable, so the headers go onto a copy built from the original.
        ClientRequest strategyRequest = ClientRequest.from(request)
                .headers(httpHeaders -> headers.forEach((name, value) -> {
                    // HttpHeaders ignores case, so a header the caller set in any case is kept.
                    if (!httpHeaders.containsKey(name)) {
                        httpHeaders.add(name, value);
                    }
                }))
                .build();
        // the monitor's logging context was set on this thread; the exchange may end on another
        try {
            // exchange returns a Mono that sends nothing until it is subscribed; this method only
            // assembles it.
            return next.exchange(strategyRequest);
        } finally {
            clearMonitor();
        }
    }
}
