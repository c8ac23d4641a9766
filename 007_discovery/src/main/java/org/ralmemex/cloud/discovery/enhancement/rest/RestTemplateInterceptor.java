/*
 * Runs the registered plugins around each RestTemplate call: PRE before sending, POST after a
 * response, EXCEPTION on an I/O failure, and FINALLY last. One PluginContext per call carries the
 * request data, the local and target instances, the delay, and the response or throwable through
 * these stages. The target instance is the one RestTemplateLoadBalancerRequestTransformer stored
 * under a shared key.
 */
package org.ralmemex.cloud.discovery.enhancement.rest;

import java.io.IOException;

import org.ralmemex.cloud.discovery.enhancement.context.DataContextHolder;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginRunner;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginType;
import org.ralmemex.cloud.discovery.enhancement.plugin.RequestContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.ResponseContext;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

public class RestTemplateInterceptor implements ClientHttpRequestInterceptor {

    private final BeanFactory beanFactory;

    private final PluginRunner pluginRunner;

    public RestTemplateInterceptor(BeanFactory beanFactory, PluginRunner pluginRunner) {
        this.beanFactory = beanFactory;
        this.pluginRunner = pluginRunner;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        PluginContext pluginContext = new PluginContext();

        RequestContext requestContext = RequestContext.builder()
                .httpHeaders(request.getHeaders())
                .httpMethod(request.getMethod())
                .url(request.getURI())
                .build();
        pluginContext.setRequest(requestContext);

        pluginContext.setLocalServiceInstance(pluginRunner.getLocalServiceInstance());
        // Removing the entry rather than reading it means each stored instance serves at most one
        // call. The key must match the transformer's string exactly, or no target instance is
        // found.
        pluginContext.setTargetServiceInstance((ServiceInstance) DataContextHolder.get(beanFactory).getLoadbalancerDataMap().remove("load_balancer_service_instance"), request.getURI());

        pluginRunner.run(PluginType.Client.PRE, pluginContext);
        // Timing starts after the PRE plugins, so their cost is left out of the delay; for
        // example, a start at 1000 ms and a response at 1250 ms give a delay of 250.
        long startMillis = System.currentTimeMillis();

        try {
            ClientHttpResponse response = execution.execute(request, body);
            pluginContext.setDelay(System.currentTimeMillis() - startMillis);

            ResponseContext responseContext = ResponseContext.builder()
                    .httpStatus(response.getStatusCode().value())
                    .httpHeaders(response.getHeaders())
                    .build();
            pluginContext.setResponse(responseContext);
            pluginRunner.run(PluginType.Client.POST, pluginContext);

            return response;
        } catch (IOException e) {
            pluginContext.setDelay(System.currentTimeMillis() - startMillis);
            pluginContext.setThrowable(e);
            pluginRunner.run(PluginType.Client.EXCEPTION, pluginContext);
            throw e;
        } finally {
            // FINALLY follows POST or EXCEPTION on every path that entered the try, including
            // runtime exceptions; a failure in the PRE plugins comes before the try and skips it.
            pluginRunner.run(PluginType.Client.FINALLY, pluginContext);
        }
    }


}
