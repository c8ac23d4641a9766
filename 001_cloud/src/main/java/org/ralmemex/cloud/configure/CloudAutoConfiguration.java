/*
 * Auto-configuration that enables the event bus, binds CloudProperties, and registers beans that
 * wrap the event bus factory and the service Registration. When RestTemplate is on the classpath
 * and the application is not a reactive web application, it also adds a load-balanced RestTemplate
 * named cloudRestTemplate and a RestTemplateUtils built on it. An application can replace either
 * of these by defining its own bean under the same name.
 */
package org.ralmemex.cloud.configure;

import static org.ralmemex.cloud.constants.CloudConstants.REST_TEMPLATE_NAME;
import static org.ralmemex.cloud.constants.CloudConstants.REST_TEMPLATE_UTILS_NAME;

import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.event.CloudEventWrapper;
import org.ralmemex.eventbus.annotation.EnableEventBus;
import org.ralmemex.eventbus.core.EventBusControllerFactory;
import org.ralmemex.utils.auxiliary.HttpUtils;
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
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.web.client.RestTemplate;

@EnableEventBus
@AutoConfiguration
@EnableConfigurationProperties(value = {
        CloudProperties.class
})
public class CloudAutoConfiguration {

    @Bean
    public CloudEventWrapper cloudEventWrapper(EventBusControllerFactory eventBusControllerFactory) {
        return new CloudEventWrapper(eventBusControllerFactory);
    }

    // This bean has no condition, so the context must provide a Registration bean or startup fails
    // on the unsatisfied dependency.
    @Bean
    public RegistrationContext registrationContext(Registration registration) {
        return new RegistrationContext(registration);
    }

    // Both conditions must hold: RestTemplate must be loadable and
    // NotReactiveWebApplicationCondition must match, so reactive applications get neither bean
    // below.
    @ConditionalOnClass({RestTemplate.class})
    @Conditional({CloudAutoConfiguration.NotReactiveWebApplicationCondition.class})
    static class RestTemplateConfiguration {

        private static final Logger logger = LoggerFactory.getLogger(RestTemplateConfiguration.class);

        /**
         * 定义一个负载均衡的RestTemplate
         * @param restTemplateBuilder RestTemplateBuilder
         * @param cloudProperties CloudProperties
         * @return RestTemplate
         */
        @LoadBalanced
        @Bean(REST_TEMPLATE_NAME)
        @ConditionalOnMissingBean(name = REST_TEMPLATE_NAME)
        public RestTemplate restTemplate(RestTemplateBuilder restTemplateBuilder,
                                         CloudProperties cloudProperties) {
            // Bound from cattle.cloud.commons.rest-template-timeout, and 5 seconds unless set.
            long restTemplateTimeout = cloudProperties.getRestTemplateTimeout();
            logger.debug("RestTemplate设置的超时:{}秒", restTemplateTimeout);

            return HttpUtils.getRestTemplate(restTemplateBuilder, restTemplateTimeout);
        }

        /**
         * RestTemplate的工具类
         * @param restTemplate RestTemplate
         * @return RestTemplateUtils
         */
        @Bean(REST_TEMPLATE_UTILS_NAME)
        @ConditionalOnMissingBean(name = REST_TEMPLATE_UTILS_NAME)
        public RestTemplateUtils restTemplateUtils(@Qualifier(REST_TEMPLATE_NAME) RestTemplate restTemplate) {
            // The qualifier binds to the bean named cloudRestTemplate, whether that is the one
            // above or an application's replacement with that name.
            return new RestTemplateUtils(restTemplate);
        }

    }

    // NoneNestedConditions matches only when none of its nested member conditions match, so
    // servlet and non-web applications pass and reactive ones do not.
    static class NotReactiveWebApplicationCondition extends NoneNestedConditions {

        NotReactiveWebApplicationCondition() {
            // PARSE_CONFIGURATION evaluates the condition while configuration classes are parsed,
            // so a non-match skips RestTemplateConfiguration entirely.
            super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
        }

        /**
         * It is never instantiated and only carries the condition that the enclosing class
         * negates.
         */
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
        private static class ReactiveWebApplication {

        }

    }

}
