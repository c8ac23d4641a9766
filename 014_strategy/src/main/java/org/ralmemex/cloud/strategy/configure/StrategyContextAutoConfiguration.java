/*
 * Registers the servlet-backed request strategy context when the Jakarta servlet API is on the
 * classpath. It is ordered before StrategyAutoConfiguration, so beans there that need a
 * BaseRequestStrategyContext find this one.
 */
package org.ralmemex.cloud.strategy.configure;

import org.ralmemex.cloud.strategy.context.BaseRequestStrategyContext;
import org.ralmemex.cloud.strategy.context.ServletRequestStrategyContext;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * 请求策略上下文配置：策略过滤器、条件与拦截器读取的请求上下文
 */
@AutoConfiguration(before = StrategyAutoConfiguration.class)
@ConditionalOnClass(name = "jakarta.servlet.http.HttpServletRequest")
public class StrategyContextAutoConfiguration {

    /**
     * Backs off when the application defines its own BaseRequestStrategyContext bean.
     */
    @Bean
    @ConditionalOnMissingBean
    public BaseRequestStrategyContext baseRequestStrategyContext() {
        return new ServletRequestStrategyContext();
    }
}
