package org.ralmemex.cloud.config.processor;

import java.util.Map;

import org.ralmemex.cloud.config.constants.ConfigType;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * 服务配置数据源类型配置处理器
 *
 */
public interface RuleConfigProcessor {
    /**
     * 服务配置数据源类型
     * @return 服务配置数据源类型
     */
    ConfigType getType();

    /**
     * 获取数据源工厂Bean名称
     * @return 数据源工厂Bean名称
     */
    String getFactoryBeanName();

    /**
     * 数据源属性配置
     * @param beanFactory Bean工厂
     * @param environment 环境
     * @param dataSourceName 数据源名称
     * @return 数据源属性配置
     */
    Map<String, Object> getDataSourceProps(DefaultListableBeanFactory beanFactory, Environment environment, String dataSourceName);
}
