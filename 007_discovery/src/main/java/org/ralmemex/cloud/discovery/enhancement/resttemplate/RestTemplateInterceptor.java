/*
 * Wraps each outgoing RestTemplate call in plugin phases that all share one PluginContext: PRE
 * before sending, POST after a response, EXCEPTION on an IOException, and FINALLY once the send is
 * attempted. The context carries the request details, the local instance, the load-balanced target
 * instance, the response and the elapsed time. The target instance is read from the shared data
 * context, where the load-balancer request transformer stores it under the same key.
 */
package org.ralmemex.cloud.discovery.enhancement.resttemplate;

import java.io.IOException;

import org.ralmemex.cloud.discovery.enhancement.context.DataContextHolder;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginRunner;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginType;
import org.ralmemex.cloud.discovery.enhancement.plugin.RequestContext;
import org.ralmemex.cloud.discovery.enhancement.plugin.ResponseContext;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;

/**
 * RestTemplate拦截器
 *
 */
public class RestTemplateInterceptor implements ClientHttpRequestInterceptor {

    private final PluginRunner pluginRunner;

    public RestTemplateInterceptor(PluginRunner pluginRunner) {
        this.pluginRunner = pluginRunner;
    }

    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {
        PluginContext pluginContext = new PluginContext();

        RequestContext requestContext = RequestContext.builder()
                .httpHeaders(request.getHeaders())
                .httpMethod(request.getMethod())
                .url(request.getURI())
                .build();

        pluginContext.setRequest(requestContext);
        pluginContext.setLocalServiceInstance(pluginRunner.getLocalServiceInstance());

        // The key must match the one the load-balancer transformer writes. If no balancer ran or
        // it chose nothing, the lookup gives null, and that null is passed on together with the
        // request URI.
        ServiceInstance targetServiceInstance = (ServiceInstance) DataContextHolder.get().getLoadbalancerDataMap()
                .get("load_balancer_service_instance");
        pluginContext.setTargetServiceInstance(targetServiceInstance, request.getURI());

        // PRE runs outside the try block, so an exception thrown here also skips the FINALLY
        // phase.
        pluginRunner.run(PluginType.Client.PRE, pluginContext);

        long start = System.currentTimeMillis();

        ClientHttpResponse clientHttpResponse;

        try {
            clientHttpResponse = execution.execute(request, body);
            // Delay is counted in milliseconds from after the PRE plugins finish, so their time is
            // left out. For example, a start of 1000 and a response at 1250 records 250.
            pluginContext.setDelay(System.currentTimeMillis() - start);

            ResponseContext responseContext = ResponseContext.builder()
                    .httpStatus(clientHttpResponse.getStatusCode().value())
                    .httpHeaders(clientHttpResponse.getHeaders())
                    .build();

            pluginContext.setResponse(responseContext);
            pluginRunner.run(PluginType.Client.POST, pluginContext);
        } catch (IOException e) {
            pluginContext.setDelay(System.currentTimeMillis() - start);
            pluginContext.setThrowable(e);
            pluginRunner.run(PluginType.Client.EXCEPTION, pluginContext);
            // Rethrowing keeps the failure visible to the caller. The FINALLY plugins still run
            // before the exception leaves this method.
            throw e;
        } finally {
            pluginRunner.run(PluginType.Client.FINALLY, pluginContext);
        }

        return clientHttpResponse;
    }
}
