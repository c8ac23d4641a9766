/*
 * Exposes a rule property of type P and accepts new values of type T; the of method adapts a data
 * source PropertyDelegate so that both calls forward to it.
 */
package org.ralmemex.cloud.config.rule.property;

import org.ralmemex.cloud.config.property.PropertyDelegate;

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

    /**
     * 将数据源的属性代理作为规则属性代理
     *
     * @param propertyDelegate 属性代理
     * @return 规则属性代理
     */
    static <T> RulePropertyDelegate<T, Object> of(PropertyDelegate<T> propertyDelegate) {
        // Reads and updates the wrapped delegate on every call instead of keeping its own copy of
        // the value.
        return new RulePropertyDelegate<>() {
            @Override
            public Object getRuleProperty() {
                return propertyDelegate.getProperty();
            }

            @Override
            public void updateValue(T ruleProperty) {
                propertyDelegate.updateValue(ruleProperty);
            }
        };
    }
}
