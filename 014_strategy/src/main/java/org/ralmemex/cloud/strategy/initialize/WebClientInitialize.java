/*
 * Once all singletons exist, adds the shared WebClientStrategyInterceptor as a filter on each
 * singleton WebClient.Builder. Only clients built from those builders after this point carry the
 * filter.
 */
package org.ralmemex.cloud.strategy.initialize;

import org.ralmemex.cloud.strategy.interceptor.WebClientStrategyInterceptor;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.web.reactive.function.client.WebClient;

/**
 * Attaches the strategy filter to the application's WebClient builders once they all exist.
 */
public class WebClientInitialize implements SmartInitializingSingleton, BeanFactoryAware {

    private final WebClientStrategyInterceptor webClientStrategyInterceptor;

    private ListableBeanFactory beanFactory;

    public WebClientInitialize(WebClientStrategyInterceptor webClientStrategyInterceptor) {
        this.webClientStrategyInterceptor = webClientStrategyInterceptor;
    }

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        this.beanFactory = (ListableBeanFactory) beanFactory;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // Same lookup flags as the RestTemplate hook: singletons only, with no eager
        // initialisation. filter changes the builder in place.
        beanFactory.getBeansOfType(WebClient.Builder.class, false, false).values()
                .forEach(builder -> builder.filter(webClientStrategyInterceptor));
    }
}
