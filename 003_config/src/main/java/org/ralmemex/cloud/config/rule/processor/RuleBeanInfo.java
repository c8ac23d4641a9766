/*
 * Immutable description of one rule bean: its category, its name, its value class, the delegate
 * that receives its converted values, and whether it is shared. TestRuleProcessor builds two of
 * these in getBeanInfos.
 */
package org.ralmemex.cloud.config.rule.processor;

import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;

/**
 * 规则Bean信息：规则分类、规则名称、规则类型与规则属性代理.
 * 共享规则的资源名不带应用服务名.
 *
 * @param <T> 规则类型
 */
public class RuleBeanInfo<T> {

    private final String categoryName;
    private final String ruleName;
    private final Class<T> ruleClass;
    /**
     * The wildcard second parameter means holders of this info do not depend on the kind of
     * property behind the delegate.
     */
    private final RulePropertyDelegate<T, ?> rulePropertyDelegate;
    private final boolean share;

    public RuleBeanInfo(String categoryName, String ruleName, Class<T> ruleClass,
                        RulePropertyDelegate<T, ?> rulePropertyDelegate, boolean share) {
        this.categoryName = categoryName;
        this.ruleName = ruleName;
        this.ruleClass = ruleClass;
        this.rulePropertyDelegate = rulePropertyDelegate;
        this.share = share;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getRuleName() {
        return ruleName;
    }

    public Class<T> getRuleClass() {
        return ruleClass;
    }

    public RulePropertyDelegate<T, ?> getRulePropertyDelegate() {
        return rulePropertyDelegate;
    }

    public boolean isShare() {
        return share;
    }
}
