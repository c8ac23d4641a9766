/*
 * Base for the Spring factory beans that build rule config resources. It only holds the converter
 * and delegate a finished resource needs, leaving creation, initialization and destruction to
 * subclasses through the FactoryBean, InitializingBean and DisposableBean contracts. Both fields
 * are null until their setters run.
 */
package org.ralmemex.cloud.config.rule.resource;

import org.ralmemex.cloud.config.rule.processor.RuleConverter;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 规则配置资源工厂Bean基类，规则转换器与规则属性代理由 RuleConfigResourceInitializer 注入.
 *
 * @param <T> 规则类型
 * @param <R> 规则配置资源类型
 */
public abstract class BaseRuleConfigResourceFactoryBean<T, R extends BaseRuleConfigResource<T>>
        implements FactoryBean<R>, InitializingBean, DisposableBean {

    /**
     * Null until injected through the setter.
     */
    private RuleConverter<T> ruleConverter;

    private RulePropertyDelegate<T, ?> rulePropertyDelegate;

    public RuleConverter<T> getRuleConverter() {
        return ruleConverter;
    }

    public void setRuleConverter(RuleConverter<T> ruleConverter) {
        this.ruleConverter = ruleConverter;
    }

    public RulePropertyDelegate<T, ?> getRulePropertyDelegate() {
        return rulePropertyDelegate;
    }

    public void setRulePropertyDelegate(RulePropertyDelegate<T, ?> rulePropertyDelegate) {
        this.rulePropertyDelegate = rulePropertyDelegate;
    }
}
