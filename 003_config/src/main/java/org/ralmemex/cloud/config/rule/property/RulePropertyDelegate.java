package org.ralmemex.cloud.config.rule.property;

/**
 * Holds a rule property of type P and accepts updated values of type T.
 */
public interface RulePropertyDelegate<T, P> {

    /**
     * 获取规则属性
     *
     * @return 规则属性
     */
    P getRuleProperty();

    /**
     * 更新值
     *
     * @param ruleProperty 新值
     */
    void updateValue(T ruleProperty);
}
