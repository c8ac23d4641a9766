/*
 * Spring Boot auto-configuration for the strategy module. It binds StrategyProperties, makes
 * StrategyLoadBalancerClientConfiguration the default configuration of every load-balancer client,
 * and wires the shared strategy beans. PlatformMatcherStrategy feeds PlatformMatcher, which most
 * filters take along with the request context and properties, and the TypeComparator feeds the
 * expression condition. Each top-level bean backs off when the application already defines one of
 * the same type, or of the same name for the weight processor. Monitor beans need
 * cattle.cloud.strategy.monitor.enabled=true. Nested classes add client interceptors when Feign,
 * RestTemplate or WebClient is on the classpath.
 */
package org.ralmemex.cloud.strategy.configure;

import feign.Feign;
import feign.FeignException;
import feign.RetryableException;

import org.ralmemex.cloud.context.RegistrationContext;
import org.ralmemex.cloud.event.CloudEventWrapper;
import org.ralmemex.cloud.strategy.adapter.StrategyTracerAdapter;
import org.ralmemex.cloud.strategy.condition.ExpressionStrategyCondition;
import org.ralmemex.cloud.strategy.condition.StrategyCondition;
import org.ralmemex.cloud.strategy.constants.WeightRandomType;
import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.expression.PlatformTypeComparator;
import org.ralmemex.cloud.strategy.filter.AddressBlacklistStrategyFilter;
import org.ralmemex.cloud.strategy.filter.AddressStrategyFilter;
import org.ralmemex.cloud.strategy.filter.GroupStrategyFilter;
import org.ralmemex.cloud.strategy.filter.RegionStrategyFilter;
import org.ralmemex.cloud.strategy.filter.VersionStrategyFilter;
import org.ralmemex.cloud.strategy.filter.ZoneStrategyFilter;
import org.ralmemex.cloud.strategy.initialize.RestTemplateInitialize;
import org.ralmemex.cloud.strategy.initialize.WebClientInitialize;
import org.ralmemex.cloud.strategy.interceptor.FeignStrategyInterceptor;
import org.ralmemex.cloud.strategy.interceptor.RestTemplateStrategyInterceptor;
import org.ralmemex.cloud.strategy.interceptor.WebClientStrategyInterceptor;
import org.ralmemex.cloud.strategy.loadbalancer.weight.ArrayWeightRandomProcessor;
import org.ralmemex.cloud.strategy.loadbalancer.weight.MapWeightRandomProcessor;
import org.ralmemex.cloud.strategy.loadbalancer.weight.WeightRandomProcessor;
import org.ralmemex.cloud.strategy.matcher.PlatformAntPathMatcherStrategy;
import org.ralmemex.cloud.strategy.matcher.PlatformMatcher;
import org.ralmemex.cloud.strategy.matcher.PlatformMatcherStrategy;
import org.ralmemex.cloud.strategy.monitor.DefaultStrategyAlarm;
import org.ralmemex.cloud.strategy.monitor.DefaultStrategyLogger;
import org.ralmemex.cloud.strategy.monitor.StrategyAlarm;
import org.ralmemex.cloud.strategy.monitor.StrategyLogger;
import org.ralmemex.cloud.strategy.monitor.StrategyMonitorContext;
import org.ralmemex.cloud.strategy.monitor.StrategyTracer;
import org.ralmemex.exception.web.ExceptionProcessCustomizer;
import org.ralmemex.exception.web.ExceptionProcessResponse;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.autoconfigure.condition.NoneNestedConditions;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Conditional;
import org.springframework.context.annotation.ConfigurationCondition;
import org.springframework.expression.TypeComparator;
import org.springframework.http.HttpStatus;
import org.springframework.lang.Nullable;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * 策略自动配置
 */
@AutoConfiguration
@LoadBalancerClients(defaultConfiguration = StrategyLoadBalancerClientConfiguration.class)
@EnableConfigurationProperties(StrategyProperties.class)
public class StrategyAutoConfiguration {

    /***********************************************************************
     ************************ 策略过滤器 - 开始 ***************************
     ***********************************************************************/

    @Bean
    @ConditionalOnMissingBean
    public AddressBlacklistStrategyFilter addressBlacklistStrategyFilter(
            BaseRequestStrategyContext baseRequestStrategyContext,
            PlatformMatcher platformMatcher) {
        // Built from the request context and PlatformMatcher only; unlike most filters here it is
        // not handed StrategyProperties.
        return new AddressBlacklistStrategyFilter(baseRequestStrategyContext, platformMatcher);
    }

    @Bean
    @ConditionalOnMissingBean
    public ZoneStrategyFilter zoneStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext,
                                                 RegistrationContext registrationContext,
                                                 PlatformMatcher platformMatcher,
                                                 StrategyProperties strategyProperties) {
        // The only filter built from all four shared beans: request context, registration context,
        // matcher and properties.
        return new ZoneStrategyFilter(baseRequestStrategyContext, registrationContext, platformMatcher, strategyProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public AddressStrategyFilter addressStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext,
                                                       PlatformMatcher platformMatcher,
                                                       StrategyProperties strategyProperties) {
        // Built from the same three beans as the region and version filters, so replacing
        // PlatformMatcher changes matching for all three.
        return new AddressStrategyFilter(baseRequestStrategyContext, platformMatcher, strategyProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public RegionStrategyFilter regionStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext,
                                                     PlatformMatcher platformMatcher,
                                                     StrategyProperties strategyProperties) {
        // Shares the request context, matcher and properties with the address and version filters.
        return new RegionStrategyFilter(baseRequestStrategyContext, platformMatcher, strategyProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public VersionStrategyFilter versionStrategyFilter(BaseRequestStrategyContext baseRequestStrategyContext,
                                                       PlatformMatcher platformMatcher,
                                                       StrategyProperties strategyProperties) {
        // Shares the request context, matcher and properties with the address and region filters.
        return new VersionStrategyFilter(baseRequestStrategyContext, platformMatcher, strategyProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    public GroupStrategyFilter groupStrategyFilter(RegistrationContext registrationContext,
                                                   StrategyProperties strategyProperties) {
        // Takes neither the request context nor the matcher, only the registration context and
        // properties.
        return new GroupStrategyFilter(registrationContext, strategyProperties);
    }

    /***********************************************************************
     ************************ 策略过滤器 - 结束 ***************************
     ***********************************************************************/

    /***********************************************************************
     ************************ 策略条件 - 开始 *****************************
     ***********************************************************************/

    @Bean
    @ConditionalOnMissingBean
    public TypeComparator typeComparator() {
        // Default comparator for expression evaluation. An application's own TypeComparator bean
        // replaces it here and, through strategyCondition below, in every expression check.
        return new PlatformTypeComparator();
    }

    @Bean
    @ConditionalOnMissingBean
    public StrategyCondition strategyCondition(BaseRequestStrategyContext baseRequestStrategyContext,
                                               TypeComparator typeComparator) {
        // Gets whichever TypeComparator bean is present, either the default above or the
        // application's own.
        return new ExpressionStrategyCondition(baseRequestStrategyContext, typeComparator);
    }

    /***********************************************************************
     ************************ 策略条件 - 结束 *****************************
     ***********************************************************************/

    /***********************************************************************
     ********************** 路径匹配策略 - 开始 ***************************
     ***********************************************************************/

    @Bean
    @ConditionalOnMissingBean
    public PlatformMatcherStrategy platformMatcherStrategy() {
        // PlatformMatcher is built on whichever PlatformMatcherStrategy bean exists. Replacing
        // this bean therefore changes how every matcher-based filter matches, unless
        // PlatformMatcher itself is also replaced.
        return new PlatformAntPathMatcherStrategy();
    }

    @Bean
    @ConditionalOnMissingBean
    public PlatformMatcher platformMatcher(PlatformMatcherStrategy platformMatcherStrategy) {
        // Wraps the chosen matching strategy; five of the six filters above take this bean.
        return new PlatformMatcher(platformMatcherStrategy);
    }

    /***********************************************************************
     ********************** 路径匹配策略 - 结束 ***************************
     ***********************************************************************/

    /***********************************************************************
     ********************** 权重随机处理器 - 开始 *************************
     ***********************************************************************/

    @Bean(name = "routeWeightRandomProcess")
    @ConditionalOnMissingBean(name = "routeWeightRandomProcess")
    public WeightRandomProcessor<String> stringWeightRandomProcessor(StrategyProperties strategyProperties) {
        // The processor is picked once, when the bean is created, from weightRandomType.
        // MapWeightRandom gives MapWeightRandomProcessor and ArrayWeightRandom gives
        // ArrayWeightRandomProcessor. Any other value, such as null set through the properties,
        // leaves result null. The missing-bean check is by name, so an application bean of this
        // type under another name does not stop this one from being created.
        WeightRandomProcessor<String> result = null;

        if (strategyProperties.getWeightRandomType() == WeightRandomType.MapWeightRandom) {
            result = new MapWeightRandomProcessor<>();
        } else if (strategyProperties.getWeightRandomType() == WeightRandomType.ArrayWeightRandom) {
            result = new ArrayWeightRandomProcessor<>();
        }

        return result;
    }

    /***********************************************************************
     ********************** 权重随机处理器 - 结束 *************************
     ***********************************************************************/

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "cattle.cloud.strategy.monitor", name = "enabled", matchIfMissing = false)
    public StrategyMonitorContext strategyMonitorContext(@Nullable StrategyTracer strategyTracer,
                                                         @Nullable StrategyTracerAdapter strategyTracerAdapter) {
        // The tracer and adapter are optional, and null is passed for any that has no bean. Like
        // the logger and alarm below, this bean exists only when
        // cattle.cloud.strategy.monitor.enabled is true; an absent property counts as false.
        return new StrategyMonitorContext(strategyTracer, strategyTracerAdapter);
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "cattle.cloud.strategy.monitor", name = "enabled", matchIfMissing = false)
    public StrategyLogger strategyLogger(BaseRequestStrategyContext baseRequestStrategyContext,
                                         RegistrationContext registrationContext,
                                         StrategyMonitorContext strategyMonitorContext,
                                         StrategyProperties strategyProperties) {
        // Requires the StrategyMonitorContext bean, which has the same property condition, so with
        // the default monitor context both are switched on together.
        return new DefaultStrategyLogger(baseRequestStrategyContext,
                registrationContext, strategyMonitorContext, strategyProperties);
    }

    @Bean
    @ConditionalOnMissingBean
    @ConditionalOnProperty(prefix = "cattle.cloud.strategy.monitor", name = "enabled", matchIfMissing = false)
    public StrategyAlarm strategyAlarm(BaseRequestStrategyContext baseRequestStrategyContext,
                                       RegistrationContext registrationContext,
                                       StrategyMonitorContext strategyMonitorContext,
                                       CloudEventWrapper eventWrapper,
                                       StrategyProperties strategyProperties,
                                       @Nullable StrategyTracerAdapter strategyTracerAdapter) {
        // Also needs a CloudEventWrapper bean. It receives the optional tracer adapter directly,
        // and the default monitor context above is built with that adapter too.
        return new DefaultStrategyAlarm(baseRequestStrategyContext,
                registrationContext, strategyMonitorContext, eventWrapper, strategyProperties, strategyTracerAdapter);
    }

    /***********************************************************************
     ********************** 客户端策略配置类 - 开始 ***********************
     ***********************************************************************/

    /**
     * 配置OpenFeign策略
     */
    @ConditionalOnClass(Feign.class)
    static class FeignStrategyConfiguration {

        /**
         * Unlike the top-level beans, the beans in this nested class carry no missing-bean
         * condition; they depend only on Feign being on the classpath.
         */
        @Bean
        public FeignStrategyInterceptor feignStrategyInterceptor(BaseRequestStrategyContext baseRequestStrategyContext,
                                                                 RegistrationContext registrationContext,
                                                                 StrategyProperties strategyProperties) {
            return new FeignStrategyInterceptor(baseRequestStrategyContext, registrationContext, strategyProperties);
        }

        @Bean
        public ExceptionProcessCustomizer feignExceptionProcessCustomizer() {
            return new ExceptionProcessCustomizer() {
                @Override
                public Class<?> getType() {
                    // Declares the exception type this customizer handles. The cast in customize
                    // relies on being given only FeignException instances.
                    return FeignException.class;
                }

                @Override
                public ExceptionProcessResponse customize(Throwable exception) {
                    FeignException feignException = (FeignException) exception;
                    // Status -1 on a RetryableException becomes 503. For example, a retryable
                    // failure with -1 yields 503, a FeignException with 404 keeps 404, and a
                    // non-retryable one with -1 stays -1.
                    int status = feignException.status();
                    if (status == -1 && exception instanceof RetryableException) {
                        status = HttpStatus.SERVICE_UNAVAILABLE.value();
                    }
                    // The exception message is passed through unchanged alongside the chosen
                    // status.
                    return new ExceptionProcessResponse(status, exception.getMessage());
                }
            };
        }
    }

    /**
     * 配置RestTemplate策略
     */
    @ConditionalOnClass(RestTemplate.class)
    @Conditional(NotReactiveWebApplicationCondition.class)
    static class RestTemplateStrategyConfiguration {

        /**
         * Active only when RestTemplate is on the classpath and the application is not a reactive
         * web application, so servlet and non-web applications get it.
         */
        @Bean
        public RestTemplateStrategyInterceptor restTemplateStrategyInterceptor(BaseRequestStrategyContext baseRequestStrategyContext,
                                                                               RegistrationContext registrationContext,
                                                                               StrategyProperties strategyProperties) {
            return new RestTemplateStrategyInterceptor(baseRequestStrategyContext, registrationContext, strategyProperties);
        }

        @Bean
        public RestTemplateInitialize restTemplateInitialize(RestTemplateStrategyInterceptor restTemplateStrategyInterceptor) {
            // Built from the interceptor bean above, so both beans come and go together under the
            // same class conditions.
            return new RestTemplateInitialize(restTemplateStrategyInterceptor);
        }
    }

    /**
     * NoneNestedConditions matches only when none of its nested conditions match. The single
     * nested condition is a reactive web application, so this matches for servlet and non-web
     * applications.
     */
    static class NotReactiveWebApplicationCondition extends NoneNestedConditions {

        NotReactiveWebApplicationCondition() {
            // Evaluated while configuration classes are parsed, so a failing check drops the whole
            // RestTemplate configuration class rather than individual beans.
            super(ConfigurationCondition.ConfigurationPhase.PARSE_CONFIGURATION);
        }

        /**
         * Exists only to carry the reactive-web-application condition that the enclosing class
         * negates.
         */
        @ConditionalOnWebApplication(type = ConditionalOnWebApplication.Type.REACTIVE)
        private static class ReactiveWebApplication {

        }
    }

    /**
     * 配置WebClient策略
     */
    @ConditionalOnClass(WebClient.class)
    static class WebClientStrategyConfiguration {

        /**
         * Gated only on WebClient being on the classpath, with no web-application-type check, so
         * in a servlet application it can be active alongside the RestTemplate interceptor.
         */
        @Bean
        public WebClientStrategyInterceptor webClientStrategyInterceptor(BaseRequestStrategyContext baseRequestStrategyContext,
                                                                         RegistrationContext registrationContext,
                                                                         StrategyProperties strategyProperties) {
            return new WebClientStrategyInterceptor(baseRequestStrategyContext, registrationContext, strategyProperties);
        }

        @Bean
        public WebClientInitialize webClientInitialize(WebClientStrategyInterceptor webClientStrategyInterceptor) {
            // Built from the WebClient interceptor bean defined just above.
            return new WebClientInitialize(webClientStrategyInterceptor);
        }
    }

    /***********************************************************************
     ********************** 客户端策略配置类 - 结束 ***********************
     ***********************************************************************/
}
