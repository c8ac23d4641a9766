/*
 * RestTemplate interceptor that adds the strategy headers, following the RestTemplate core-header
 * switch. It then passes the request on down the execution chain and clears the monitor however
 * the call ends.
 */
package org.ralmemex.cloud.strategy.interceptor;

import java.io.IOException;

import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * Adds the strategy headers to every RestTemplate call; a header the call already sets is kept.
 */
public class RestTemplateStrategyInterceptor extends AbstractStrategyInterceptor implements ClientHttpRequestInterceptor {

    public RestTemplateStrategyInterceptor(BaseRequestStrategyContext baseRequestStrategyContext,
                                           RegistrationContext registrationContext, StrategyProperties strategyProperties) {
        super(baseRequestStrategyContext, registrationContext, strategyProperties);
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        getStrategyHeaders(strategyProperties.isRestTemplateCoreHeaderTransmissionEnabled()).forEach((name, value) -> {
            // HttpHeaders matches names case-insensitively, so an X-Foo the caller already set
            // keeps x-foo from being added.
            if (!request.getHeaders().containsKey(name)) {
                request.getHeaders().add(name, value);
            }
        });
        try {
            // The call runs on this thread, so the monitor state set by getStrategyHeaders stays
            // in place until the finally block clears it, whether the call returns or throws.
            return execution.execute(request, body);
        } finally {
            clearMonitor();
        }
    }
}
