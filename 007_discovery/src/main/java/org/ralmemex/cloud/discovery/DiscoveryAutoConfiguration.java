/*
 * Sets up service discovery and the HTTP clients that call other services. It enables the
 * discovery client, binds the discovery, communication and load-balancer properties, and imports
 * the enhancement configuration. It always registers the registry aspect and the static data
 * manager. When Feign is on the classpath, it adds a Feign timeout customizer and a FeignException
 * translator. When RestTemplate is present and the app is not a reactive web app, it adds a
 * load-balanced RestTemplate and a RestTemplateUtils wrapped around it. Both client paths read
 * their timeouts from CommunicateProperties, but they treat an unset value differently.
 */
package org.ralmemex.cloud.discovery;

import com.fasterxml.jackson.core.type.TypeReference;

import feign.FeignException;
import feign.Request;
import feign.RetryableException;

import java.time.Duration;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.ralmemex.cloud.discovery.enhancement.EnhancementConfiguration;
import org.ralmemex.cloud.discovery.enhancement.context.StaticDataManager;
import org.ralmemex.cloud.discovery.event.ServiceRegistryEvent;
import org.ralmemex.cloud.discovery.properties.CommunicateProperties;
import org.ralmemex.cloud.discovery.properties.DiscoveryInfoProperties;
import org.ralmemex.cloud.discovery.properties.LoadBalancerProperties;
import org.ralmemex.cloud.discovery.reflect.ServiceRegistryAspect;
import org.ralmemex.utils.auxiliary.JacksonUtils;
import org.ralmemex.utils.exception.BaseExceptionCustomizer;
import org.ralmemex.utils.exception.ExceptionProcessResponse;
import org.ralmemex.utils.spring.RestTemplateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.NoneNestedConditions;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.openfeign.FeignBuilderCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.context.annotation.Import;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.client.RestTemplate;

/**
 * 服务发现config.
 *
 */
@AutoConfiguration(after = org.springframework.cloud.client.loadbalancer.LoadBalancerAutoConfiguration.class,
        beforeName = "org.ralmemex.cloud.configure.CloudAutoConfiguration")
@EnableDiscoveryClient
@EnableConfigurationProperties({DiscoveryInfoProperties.class,
                                CommunicateProperties.class,
        LoadBalancerProperties.class
})
@Import({EnhancementConfiguration.class})
public class DiscoveryAutoConfiguration {
    // Shared by the Feign and RestTemplate nested configurations to log the timeouts they
    // resolved.
    private static final Logger logger = LoggerFactory.getLogger(DiscoveryAutoConfiguration.class);

    @Bean
    public ServiceRegistryAspect serviceRegistryAspect(@Nullable List<ServiceRegistryEvent> serviceRegistryEvents) {
        // The list is marked @Nullable, so it may be null when the context holds no
        // ServiceRegistryEvent beans rather than an empty list.
        return new ServiceRegistryAspect(serviceRegistryEvents);
    }

    /**
     * Feign配置类.
     *
     */
    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "feign.Feign")
    public static class FeignConfig {
        @Bean
        public FeignBuilderCustomizer feignBuilderCustomizer(CommunicateProperties communicateProperties) {
            // A null timeout, or a value of zero or below, falls back to 10 seconds (Duration.ZERO
            // would let Feign wait forever), and any positive value is taken as seconds, e.g. 5
            // gives 5s.
            Duration connectTimeout = Optional.ofNullable(communicateProperties.getConnectTimeout())
                    .map(value -> value <= 0 ? Duration.ofSeconds(10) : Duration.ofSeconds(value))
                    .orElse(Duration.ofSeconds(10));
            // Same rule as the connect timeout, but the fallback is 60 seconds.
            Duration readTimeout = Optional.ofNullable(communicateProperties.getReadTimeout())
                    .map(value -> value <= 0 ? Duration.ofSeconds(60) : Duration.ofSeconds(value))
                    .orElse(Duration.ofSeconds(60));
            // Both durations are always non-null here, because each Optional chain ends in a
            // non-null fallback.
            logger.debug("RestTemplate设置的连接超时:{},读取超时:{}", connectTimeout != null ? String.valueOf(connectTimeout.getSeconds()) + "秒" : "无",
                    readTimeout != null ? String.valueOf(readTimeout.getSeconds()) + "秒" : "无");
            // The third Request.Options argument is followRedirects, so Feign clients follow HTTP
            // redirects. The customizer replaces the builder's options with these timeouts.
            return builder -> builder.options(new Request.Options(
                    connectTimeout,
                    readTimeout,
                    true
            ));
        }

        /**
         * 异常拦截客制化(处理FeignException及其子类).
         *
         */
        @Bean
        public BaseExceptionCustomizer feignExceptionCustomizer() {
            // Handles FeignException and its subclasses, turning them into an
            // ExceptionProcessResponse of status, error code, message and body.
            return new BaseExceptionCustomizer(FeignException.class) {
                @Override
                public ExceptionProcessResponse processException(Throwable exception) {
                    FeignException feignException = (FeignException) exception;
                    int status = feignException.status();
                    String message = exception.getMessage();
                    // Defaults are the Feign status, the exception message and the raw UTF-8 body,
                    // with no error code. The branch below can override them.
                    String response = feignException.contentUTF8();
                    Integer exceptionCode = null;
                    if (StringUtils.isNotBlank(response)) {
                        Map<String, Collection<String>> responseHeaders = feignException.responseHeaders();
                        // The body is parsed as a JSON map only when it is non-blank and a
                        // "source" response header carries the value "cattle". Any other error
                        // body is passed through untouched.
                        if (MapUtils.isNotEmpty(responseHeaders) && responseHeaders.containsKey("source")) {
                            Collection<String> responseHeaderValues = responseHeaders.get("source");
                            if (CollectionUtils.isNotEmpty(responseHeaderValues)
                                    && responseHeaderValues.contains("cattle")) {
                                Map<String, Object>
                                        exceptionResponseMap = JacksonUtils.toObject(response, new TypeReference<Map<String, Object>>(){});
                                if (MapUtils.isNotEmpty(exceptionResponseMap)) {
                                    if (exceptionResponseMap.containsKey("error-code")) {
                                        // NumberUtils.toInt yields 0 for a non-numeric value. For
                                        // example, a body of {"error-code":"1001","message":"not
                                        // found"} gives exceptionCode 1001 and message "not
                                        // found", while response stays the raw body because there
                                        // is no "response" key.
                                        exceptionCode = NumberUtils.toInt(exceptionResponseMap.get("error-code").toString());
                                    }
                                    if (exceptionResponseMap.containsKey("message")) {
                                        message = exceptionResponseMap.get("message").toString();
                                    }
                                    if (exceptionResponseMap.containsKey("response")) {
                                        response = exceptionResponseMap.get("response").toString();
                                    }
                                }
                            }
                        }
                    }
                    // A status of -1 on a RetryableException means no HTTP response was received.
                    // Such failures are reported as 503 Service Unavailable instead of -1.
                    if (status == -1 && feignException instanceof RetryableException) {
                        status = HttpStatus.SERVICE_UNAVAILABLE.value();
                    }
                    return new ExceptionProcessResponse(status, exceptionCode, message, response);
                }
            };
        }

    }

    /**
     * restTemplate配置类.
     *
     */
    @Configuration(proxyBeanMethods = false)
    @Conditional(NotReactiveWebApplicationCondition.class)
    @ConditionalOnClass(name = "org.springframework.web.client.RestTemplate")
    public static class RestTemplateConfig {
        /** 构造请求实例化对象Bean. */
        @Bean(DiscoveryConstants.REST_TEMPLATE_NAME)
        @LoadBalanced
        @ConditionalOnMissingBean(name = DiscoveryConstants.REST_TEMPLATE_NAME)
        public RestTemplate cloudRestTemplate(RestTemplateBuilder restTemplateBuilder,
                                                                  CommunicateProperties communicateProperties) {
            // Unlike the Feign path, a null timeout stays null here, so the builder's own default
            // is kept. A value of zero or below still becomes 10 seconds, and a positive value is
            // taken as seconds.
            Duration connectTimeout = Optional.ofNullable(communicateProperties.getConnectTimeout())
                    .map(value -> value <= 0 ? Duration.ofSeconds(10) : Duration.ofSeconds(value))
                    .orElse(null);
            // Same rule as the connect timeout: null stays null, zero or below becomes 60 seconds,
            // and a positive value is seconds.
            Duration readTimeout = Optional.ofNullable(communicateProperties.getReadTimeout())
                    .map(value -> value <= 0 ? Duration.ofSeconds(60) : Duration.ofSeconds(value))
                    .orElse(null);
            logger.debug("RestTemplate设置的连接超时:{},读取超时:{}", connectTimeout != null ? String.valueOf(connectTimeout.getSeconds()) + "秒" : "无",
                    readTimeout != null ? String.valueOf(readTimeout.getSeconds()) + "秒" : "无");
            // Each builder setter is applied only when its timeout resolved to a value. The result
            // is reassigned because the builder's setters return a new builder.
            restTemplateBuilder = Optional.ofNullable(connectTimeout).map(restTemplateBuilder::setConnectTimeout).orElse(restTemplateBuilder);
            restTemplateBuilder = Optional.ofNullable(readTimeout).map(restTemplateBuilder::setReadTimeout).orElse(restTemplateBuilder);
            // @LoadBalanced on this bean lets URLs use service names resolved through the load
            // balancer. @ConditionalOnMissingBean lets an application supply its own bean under
            // the same name instead.
            return restTemplateBuilder.build();
        }

        /** 构造RestTemplateUtils实例化对象Bean. */
        @Bean(DiscoveryConstants.REST_TEMPLATE_UTILS_NAME)
        @ConditionalOnMissingBean(name = DiscoveryConstants.REST_TEMPLATE_UTILS_NAME)
        public RestTemplateUtils cloudRestTemplateUtils(@Qualifier(DiscoveryConstants.REST_TEMPLATE_NAME) RestTemplate restTemplate) {
            // Gets the load-balanced template by its qualifier name, so service-name URLs also
            // work through the utility.
            return new RestTemplateUtils(restTemplate);
        }
    }

    /** 构造静态数据管理器Bean. */
    @Bean
    public StaticDataManager staticDataManager(DiscoveryInfoProperties discoveryInfoProperties) {
        // Built from the bound DiscoveryInfoProperties, so it depends on those properties being
        // registered by @EnableConfigurationProperties above.
        return new StaticDataManager(discoveryInfoProperties);
    }

    // NoneNestedConditions matches only when none of its nested conditions match. So
    // RestTemplateConfig is skipped exactly when the app is a reactive web application.
    static class NotReactiveWebApplicationCondition extends NoneNestedConditions {

        NotReactiveWebApplicationCondition() {
            // Evaluated in the parse-configuration phase, so the whole nested configuration class
            // is dropped before any of its beans are registered.
            super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
        }

        /**
         * The single nested condition: it matches only for a reactive web application, which makes
         * the outer condition fail.
         */
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
        private static final class ReactiveWebApplication {

        }

    }

}
