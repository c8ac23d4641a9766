/*
 * Base for a source of rule content: subclasses pass raw content to updateValue, which converts it
 * and hands the rule to the delegate, and they release their listening in close.
 */
package org.ralmemex.cloud.config.rule.resource;

import org.ralmemex.cloud.config.rule.processor.RuleConverter;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;

/**
 * 规则配置资源基类：将资源内容转换为规则，交给规则属性代理.
 *
 * @param <T> 规则类型
 */
public abstract class BaseRuleConfigResource<T> {

    private final RulePropertyDelegate<T, ?> rulePropertyDelegate;

    private final RuleConverter<T> ruleConverter;

    protected BaseRuleConfigResource(RulePropertyDelegate<T, ?> rulePropertyDelegate, RuleConverter<T> ruleConverter) {
        this.rulePropertyDelegate = rulePropertyDelegate;
        this.ruleConverter = ruleConverter;
    }

    public RulePropertyDelegate<T, ?> getRulePropertyDelegate() {
        return rulePropertyDelegate;
    }

    /**
     * 更新规则
     *
     * @param content 资源内容
     */
    protected void updateValue(String content) {
        // Conversion runs before the delegate is called, so a converter that throws never reaches
        // the delegate; TestRuleProcessor's converter throws IllegalArgumentException on bad JSON.
        rulePropertyDelegate.updateValue(ruleConverter.convert(content));
    }

    /**
     * 关闭资源，释放监听
     */
    public abstract void close();
}
