/*
 * Runs the registered plugins around each WebClient exchange: PRE before the exchange is started,
 * POST on a response, EXCEPTION on an error signal, and FINALLY at termination or cancellation.
 * The target instance is the one WebClientLoadBalancerClientRequestTransformer stored under a
 * shared key. One PluginContext per request carries the request, the instances, the delay, and the
 * response or throwable across the reactive callbacks.
 */
package org.ralmemex.cloud.discovery.enhancement.webclient;

import org.ralmemex.cloud.discovery.enhancement.context.DataContextHolder;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginRunner;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginType;
import org.ralmemex.cloud.discovery.enhancement.plugin.RequestContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.ResponseContext;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.web.reactive.function.client.ClientRequest;
import org.springframework.web.reactive.function.client.ClientResponse;
import org.springframework.web.reactive.function.client.ExchangeFilterFunction;
import org.springframework.web.reactive.function.client.ExchangeFunction;

import reactor.core.publisher.Mono;

public class WebClientExchangeFilterFunction implements ExchangeFilterFunction {

    private final BeanFactory beanFactory;

    private final PluginRunner pluginRunner;

    public WebClientExchangeFilterFunction(BeanFactory beanFactory, PluginRunner pluginRunner) {
        this.beanFactory = beanFactory;
        this.pluginRunner = pluginRunner;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Mono<ClientResponse> filter(ClientRequest request, ExchangeFunction next) {
        PluginContext pluginContext = new PluginContext();

        RequestContext requestContext = RequestContext.builder()
                .httpHeaders(request.headers())
                .httpMethod(request.method())
                .url(request.url())
                .build();
        pluginContext.setRequest(requestContext);

        pluginContext.setLocalServiceInstance(pluginRunner.getLocalServiceInstance());
        // Removing the stored entry means an instance serves at most one request. The key string
        // must match the transformer's exactly, or the target instance stays absent.
        pluginContext.setTargetServiceInstance((ServiceInstance) DataContextHolder.get(beanFactory).getLoadbalancerDataMap().remove("load_balancer_service_instance"), request.url());

        pluginRunner.run(PluginType.Client.PRE, pluginContext);
        // Taken when filter is called, after the PRE plugins; for example, 500 ms here and a
        // response at 620 ms record a delay of 120.
        long startMillis = System.currentTimeMillis();

        return next.exchange(request)
                .doOnSuccess(response -> {
                    pluginContext.setDelay(System.currentTimeMillis() - startMillis);

                    // Response headers are converted to HttpHeaders so the response context holds
                    // the same type that the request context and the other clients use.
                    ResponseContext responseContext = ResponseContext.builder()
                            .httpStatus(response.statusCode().value())
                            .httpHeaders(response.headers().asHttpHeaders())
                            .build();
                    pluginContext.setResponse(responseContext);
                    pluginRunner.run(PluginType.Client.POST, pluginContext);
                })
                .doOnError(e -> {
                    pluginContext.setDelay(System.currentTimeMillis() - startMillis);
                    pluginContext.setThrowable(e);
                    pluginRunner.run(PluginType.Client.EXCEPTION, pluginContext);
                })
                .doFinally(v -> pluginRunner.run(PluginType.Client.FINALLY, pluginContext));
    }

}
