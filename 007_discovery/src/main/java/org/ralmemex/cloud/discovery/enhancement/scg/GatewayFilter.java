/*
 * A gateway-wide filter that runs the registered plugins around each routed exchange: PRE while
 * the filter is called, then POST when the chain completes, EXCEPTION when it errors, and FINALLY
 * at the end. Request data comes from the exchange and its routed URL. The target instance comes
 * from the load-balancer response attribute. One PluginContext per exchange is shared by all four
 * stages through the lambdas.
 */
package org.ralmemex.cloud.discovery.enhancement.scg;

import java.net.URI;

import org.ralmemex.cloud.discovery.DiscoveryConstants;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginRunner;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginType;
import org.ralmemex.cloud.discovery.enhancement.plugin.RequestContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.ResponseContext;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.gateway.filter.GatewayFilterChain;
import org.springframework.cloud.gateway.filter.GlobalFilter;
import org.springframework.cloud.gateway.support.ServerWebExchangeUtils;
import org.springframework.core.Ordered;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.publisher.Mono;

public class GatewayFilter implements GlobalFilter, Ordered {

    private final PluginRunner pluginRunner;

    public GatewayFilter(PluginRunner pluginRunner) {
        this.pluginRunner = pluginRunner;
    }

    @Override
    public int getOrder() {
        // The two attributes read below are filled by other gateway filters, so this order value
        // decides whether they are already present when this filter runs.
        return DiscoveryConstants.Order.Client.Scg.ENHANCED_FILTER_ORDER;
    }

    @SuppressWarnings({"unchecked"})
    @Override
    public Mono<Void> filter(ServerWebExchange exchange, GatewayFilterChain chain) {
        PluginContext pluginContext = new PluginContext();

        // The routed URL attribute, not the incoming request URI, is used as the request URL; it
        // may be null if no earlier filter has set it.
        URI uri = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_REQUEST_URL_ATTR);
        RequestContext requestContext = RequestContext.builder()
                .httpHeaders(exchange.getRequest().getHeaders())
                .httpMethod(exchange.getRequest().getMethod())
                .url(uri)
                .build();
        pluginContext.setRequest(requestContext);

        pluginContext.setLocalServiceInstance(pluginRunner.getLocalServiceInstance());
        Response<ServiceInstance> serviceInstanceResponse = exchange.getAttribute(ServerWebExchangeUtils.GATEWAY_LOADBALANCER_RESPONSE_ATTR);
        // With a chosen server, the target instance is paired with the incoming request URI.
        // Without one, the target is null and the routed URL is passed instead.
        if (serviceInstanceResponse != null && serviceInstanceResponse.hasServer()) {
            ServiceInstance instance = serviceInstanceResponse.getServer();
            pluginContext.setTargetServiceInstance(instance, exchange.getRequest().getURI());
        } else {
            pluginContext.setTargetServiceInstance(null, uri);
        }
        pluginRunner.run(PluginType.Client.PRE, pluginContext);

        // Measured from the call to filter, not from subscription to the returned Mono, and after
        // the PRE plugins have finished.
        long startMillis = System.currentTimeMillis();

        return chain.filter(exchange)
                .doOnSuccess(v -> {
                    pluginContext.setDelay(System.currentTimeMillis() - startMillis);
                    ResponseContext responseContext = ResponseContext.builder()
                            .httpStatus(exchange.getResponse().getStatusCode() != null ? exchange.getResponse().getStatusCode().value() : null)
                            .httpHeaders(exchange.getResponse().getHeaders())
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
