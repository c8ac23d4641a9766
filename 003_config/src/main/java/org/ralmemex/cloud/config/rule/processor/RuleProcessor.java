package org.ralmemex.cloud.config.rule.processor;

import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResource;

/**
 * Declares rule beans, picks a converter factory per file extension, and receives each created
 * rule config resource.
 */
public interface RuleProcessor {

    /**
     * 获取规则Bean信息
     *
     * @return 规则Bean信息
     */
    RuleBeanInfo<?>[] getBeanInfos();

    /**
     * 获取规则转换器工厂 Bean 名称
     *
     * @param fileExtension 资源类型
     * @return bean 名称
     */
    String getConverterFactoryBeanName(String fileExtension);

    /**
     * 注册规则属性
     *
     * @param ruleConfigResource 规则资源对象
     */
    void registerProperty(BaseRuleConfigResource<?> ruleConfigResource);
}
