/*
 * Feign request interceptor that merges the strategy headers into each request template, following
 * the Feign core-header switch.
 */
package org.ralmemex.cloud.strategy.interceptor;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.strategy.configure.StrategyProperties;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;

/**
 * Adds the strategy headers to every Feign call; a header the call already sets is kept.
 */
public class FeignStrategyInterceptor extends AbstractStrategyInterceptor implements RequestInterceptor {

    public FeignStrategyInterceptor(BaseRequestStrategyContext baseRequestStrategyContext,
                                    RegistrationContext registrationContext, StrategyProperties strategyProperties) {
        super(baseRequestStrategyContext, registrationContext, strategyProperties);
    }

    @Override
    public void apply(RequestTemplate template) {
        getStrategyHeaders(strategyProperties.isFeignCoreHeaderTransmissionEnabled()).forEach((name, value) -> {
            // Headers already set explicitly on the template take precedence over propagated ones.
            if (!template.headers().containsKey(name)) {
                template.header(name, value);
            }
        });
    }
}
