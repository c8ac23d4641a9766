package org.ralmemex.cloud.config.rule.processor;

import java.util.Map;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * Supplies the data source factory class name and the per-resource properties for a given category
 * and resource name.
 */
public interface RuleConfigResourceProcessor {

    /**
     * 获取工厂Bean名称
     *
     * @return Bean名称
     */
    String getFactoryBeanName();

    /**
     * 获取规则配置资源属性
     *
     * @param beanFactory  beanFactory
     * @param environment  environment
     * @param category     配置分类
     * @param resourceName 资源名称
     * @return 资源属性集合
     */
    Map<String, Object> getRuleConfigResourceProps(
            DefaultListableBeanFactory beanFactory,
            Environment environment,
            String category,
            String resourceName);
}
