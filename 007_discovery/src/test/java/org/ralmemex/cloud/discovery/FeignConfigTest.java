/*
 * Checks the Feign pieces that DiscoveryAutoConfiguration contributes: the builder customizer's
 * timeouts and redirect setting, and how BaseExceptionCustomizer turns Feign errors into
 * responses. It also checks that the web exception handler uses the remote error fields even when
 * a plain FeignException customizer is present.
 */
package org.ralmemex.cloud.discovery;

import static org.assertj.core.api.Assertions.assertThat;

import feign.Feign;
import feign.FeignException;
import feign.Request;
import feign.Response;
import feign.RetryableException;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.ralmemex.exception.web.ExceptionProcessCustomizer;
import org.ralmemex.exception.web.ExceptionProcessHandler;
import org.ralmemex.utils.exception.BaseExceptionCustomizer;
import org.ralmemex.utils.exception.ExceptionProcessResponse;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.web.client.RestTemplateAutoConfiguration;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.cloud.openfeign.FeignBuilderCustomizer;
import org.springframework.http.ResponseEntity;
import org.springframework.test.util.ReflectionTestUtils;

class FeignConfigTest {

    /**
     * Only the RestTemplate and discovery auto-configurations are loaded, so the beans checked
     * come from them.
     */
    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(RestTemplateAutoConfiguration.class, DiscoveryAutoConfiguration.class));

    @Test
    void feignOptionsFollowCommunicateProperties() {
        // Unset properties give a 10 s connect timeout and a 60 s read timeout.
        assertOptions(new String[0], 10, 60);
        // Zero and negative values fall back to the same defaults rather than being used.
        assertOptions(new String[]{"cattle.cloud.communicate.connect-timeout=0", "cattle.cloud.communicate.read-timeout=-1"}, 10, 60);
        // Positive values are taken as seconds, so 2 and 4 become 2000 and 4000 ms.
        assertOptions(new String[]{"cattle.cloud.communicate.connect-timeout=2", "cattle.cloud.communicate.read-timeout=4"}, 2, 4);
    }

    private void assertOptions(String[] properties, long connectSeconds, long readSeconds) {
        runner.withPropertyValues(properties).run(context -> {
            // A fresh builder is made for each run, so each customization starts from Feign's own
            // options.
            Feign.Builder builder = Feign.builder();
            context.getBean(FeignBuilderCustomizer.class).customize(builder);
            // options is a private field, read by name.
            Request.Options options = (Request.Options) ReflectionTestUtils.getField(builder, "options");
            assertThat(options.connectTimeoutMillis()).isEqualTo(connectSeconds * 1000);
            assertThat(options.readTimeoutMillis()).isEqualTo(readSeconds * 1000);
            assertThat(options.isFollowRedirects()).isTrue();
        });
    }

    @Test
    void feignErrorsBecomeResponses() {
        // Runs with default properties; only the exception translation is exercised here.
        runner.run(context -> {
            BaseExceptionCustomizer customizer = context.getBean(BaseExceptionCustomizer.class);
            Request request = Request.create(Request.HttpMethod.GET, "http://backend/x", Map.of(), null, StandardCharsets.UTF_8, null);

            // A RetryableException, as raised when no connection is made, maps to 503.
            ExceptionProcessResponse refused = customizer.processException(
                    new RetryableException(-1, "refused", Request.HttpMethod.GET, (Long) null, request));
            assertThat(refused.getStatus()).isEqualTo(503);

            // error-code, message and response are the fields copied when the remote error is
            // marked.
            String body = "{\"error-code\":42,\"message\":\"remote failed\",\"response\":\"detail\"}";
            // The source=cattle header marks the error body as one to parse. The status 400 comes
            // from the response, while code 42 and the other fields come from the JSON.
            ExceptionProcessResponse marked = customizer.processException(error(request, body, Map.of("source", List.of("cattle"))));
            assertThat(marked.getStatus()).isEqualTo(400);
            assertThat(marked.getCode()).isEqualTo(42);
            assertThat(marked.getMessage()).isEqualTo("remote failed");
            assertThat(marked.getResponse()).isEqualTo("detail");

            // Without the header the body is not parsed, so there is no code and the raw body
            // becomes the response.
            ExceptionProcessResponse unmarked = customizer.processException(error(request, body, Map.of()));
            assertThat(unmarked.getCode()).isNull();
            assertThat(unmarked.getResponse()).isEqualTo(body);
        });
    }

    @Test
    void theWebHandlerAnswersWithTheRemoteErrorBeforeAPlainFeignCustomizer() {
        // A web context with ExceptionProcessHandler and a customizer that would answer every
        // FeignException with 500.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RestTemplateAutoConfiguration.class, DiscoveryAutoConfiguration.class,
                        ExceptionProcessHandler.class))
                // a plain Feign customizer, as the strategy module has
                .withBean(ExceptionProcessCustomizer.class, () -> new ExceptionProcessCustomizer() {
                    @Override
                    public Class<?> getType() {
                        return FeignException.class;
                    }

                    @Override
                    public org.ralmemex.exception.web.ExceptionProcessResponse customize(Throwable exception) {
                        return new org.ralmemex.exception.web.ExceptionProcessResponse(500, exception.getMessage());
                    }
                })
                .run(context -> {
                    Request request = Request.create(Request.HttpMethod.GET, "http://backend/x", Map.of(), null, StandardCharsets.UTF_8, null);
                    String body = "{\"error-code\":4711,\"message\":\"remote says no\",\"response\":\"remote detail\"}";
                    ResponseEntity<Map<String, Object>> answer = context.getBean(ExceptionProcessHandler.class)
                            .handle(error(request, body, Map.of("source", List.of("cattle"))));
                    // The answer is 400 with the remote code, message and response, not the plain
                    // customizer's 500.
                    assertThat(answer.getStatusCode().value()).isEqualTo(400);
                    assertThat(answer.getBody()).containsEntry("error-code", 4711).containsEntry("message", "remote says no")
                            .containsEntry("response", "remote detail");
                });
    }

    private static FeignException error(Request request, String body, Map<String, Collection<String>> headers) {
        // Builds a 400 response with the given body and headers. errorStatus wraps it in the
        // matching FeignException under the method key Api#call(), as a Feign client would on that
        // status.
        Response response = Response.builder().status(400).request(request).headers(headers)
                .body(body, StandardCharsets.UTF_8).build();
        return FeignException.errorStatus("Api#call()", response);
    }
}
