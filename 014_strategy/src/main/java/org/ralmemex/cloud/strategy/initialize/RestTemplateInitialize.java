/*
 * Post-startup hook that appends one shared RestTemplateStrategyInterceptor to each singleton
 * RestTemplate. Spring supplies the bean factory through BeanFactoryAware before it calls
 * afterSingletonsInstantiated, and it calls that only once all singletons exist.
 */
package org.ralmemex.cloud.strategy.initialize;

import java.util.ArrayList;
import java.util.List;

import org.ralmemex.cloud.strategy.interceptor.RestTemplateStrategyInterceptor;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.web.client.RestTemplate;

/**
 * Attaches the strategy interceptor to the application's RestTemplates once they all exist.
 */
public class RestTemplateInitialize implements SmartInitializingSingleton, BeanFactoryAware {

    private final RestTemplateStrategyInterceptor restTemplateStrategyInterceptor;

    private ListableBeanFactory beanFactory;

    public RestTemplateInitialize(RestTemplateStrategyInterceptor restTemplateStrategyInterceptor) {
        this.restTemplateStrategyInterceptor = restTemplateStrategyInterceptor;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        // The cast assumes a listable factory, which Spring's application contexts provide.
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // With both flags false, only singletons are considered and lazy beans or factory beans
        // are not initialised for this lookup. Templates created later, or in other scopes, are
        // not touched.
        beanFactory.getBeansOfType(RestTemplate.class, false, false).values().forEach(restTemplate -> {
            // Copied and set back rather than edited in place. The new interceptor joins any that
            // the template already has.
            List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>(restTemplate.getInterceptors());
            interceptors.add(restTemplateStrategyInterceptor);
            restTemplate.setInterceptors(interceptors);
        });
    }
}
