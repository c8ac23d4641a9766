/*
 * Creates one PluginRunner from lazy providers of all Plugin beans and the Registration. It then
 * hooks that runner into each HTTP client stack whose class is on the classpath. RestTemplates get
 * an interceptor through a customizer, and WebClient builders get an exchange filter through a
 * post-processor. The Spring Cloud Gateway gets a global filter. Each nested configuration checks
 * for its class by name, so a missing library does not fail class loading.
 */
package org.ralmemex.cloud.discovery.enhancement;

import java.util.ArrayList;
import java.util.List;

import org.ralmemex.cloud.discovery.enhancement.plugin.Plugin;
import org.ralmemex.cloud.discovery.enhancement.plugin.PluginRunner;
import org.ralmemex.cloud.discovery.enhancement.rest.RestTemplateInterceptor;
import org.ralmemex.cloud.discovery.enhancement.rest.RestTemplateLoadBalancerRequestTransformer;
import org.ralmemex.cloud.discovery.enhancement.scg.GatewayFilter;
import org.ralmemex.cloud.discovery.enhancement.webclient.WebClientExchangeFilterFunction;
import org.ralmemex.cloud.discovery.enhancement.webclient.WebClientLoadBalancerClientRequestTransformer;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.client.loadbalancer.RestTemplateCustomizer;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * 客户端插件配置：RestTemplate、WebClient 与网关调用前后执行插件
 *
 */
@Configuration(proxyBeanMethods = false)
public class EnhancementConfiguration {

    @Bean
    public PluginRunner pluginRunner(ObjectProvider<Plugin> plugins, ObjectProvider<Registration> registration) {
        // ObjectProvider defers resolving the plugins and the registration until the runner asks
        // for them, so neither has to exist at startup.
        return new PluginRunner(plugins, registration);
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "org.springframework.web.client.RestTemplate")
    static class RestTemplateEnhancementConfiguration {

        @Bean
        public RestTemplateLoadBalancerRequestTransformer restTemplateLoadBalancerRequestTransformer(BeanFactory beanFactory) {
            // Created only when RestTemplate is present, alongside the interceptor below.
            return new RestTemplateLoadBalancerRequestTransformer(beanFactory);
        }

        /**
         * Applied to the load-balanced RestTemplates with the load balancer's own customizer; the
         * interceptor goes after the load balancer's, so it sees the chosen instance.
         */
        @Bean
        public RestTemplateCustomizer restTemplateInterceptorCustomizer(BeanFactory beanFactory, PluginRunner pluginRunner) {
            // A single interceptor instance is shared by every RestTemplate this customizer
            // touches.
            RestTemplateInterceptor interceptor = new RestTemplateInterceptor(beanFactory, pluginRunner);
            return restTemplate -> {
                // Copies the current interceptors so the existing ones keep their order and this
                // one is appended last.
                List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>(restTemplate.getInterceptors());
                interceptors.add(interceptor);
                restTemplate.setInterceptors(interceptors);
            };
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "org.springframework.web.reactive.function.client.WebClient")
    static class WebClientEnhancementConfiguration {

        @Bean
        public WebClientLoadBalancerClientRequestTransformer webClientLoadBalancerClientRequestTransformer(BeanFactory beanFactory) {
            // Created only when WebClient is present, alongside the exchange filter below.
            return new WebClientLoadBalancerClientRequestTransformer(beanFactory);
        }

        /**
         * Added after initialization, so the filter comes after the load balancer's and sees the
         * chosen instance.
         */
        @Bean
        public static BeanPostProcessor webClientExchangeFilterFunctionPostProcessor(BeanFactory beanFactory) {
            return new BeanPostProcessor() {
                @Override
                public Object postProcessAfterInitialization(Object bean, String beanName) {
                    // Only WebClient.Builder beans are changed, and each one gets its own filter.
                    // Every other bean passes through unchanged.
                    if (bean instanceof WebClient.Builder builder) {
                        // PluginRunner is fetched from the bean factory at the point when each
                        // builder is post-processed.
                        builder.filter(new WebClientExchangeFilterFunction(beanFactory, beanFactory.getBean(PluginRunner.class)));
                    }
                    return bean;
                }
            };
        }
    }

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass(name = "org.springframework.cloud.gateway.filter.GlobalFilter")
    static class GatewayEnhancementConfiguration {

        @Bean
        public GatewayFilter enhancementGatewayFilter(PluginRunner pluginRunner) {
            // Created only when the gateway's GlobalFilter class is on the classpath, and it runs
            // the same PluginRunner as the other clients.
            return new GatewayFilter(pluginRunner);
        }
    }
}
