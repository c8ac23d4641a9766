package org.ralmemex.cloud.config.processor;

import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.properties.BaseCloudConfigProperties;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * 处理不同数据源的配置属性
 *
 */
public interface ConfigPropertiesProcessor {
    /**
     * 服务配置数据源类型
     * @return 服务配置数据源类型
     */
    ConfigType getType();

    /**
     * 是否是需要处理的类型
     * @param beanClass Bean类型
     * @return 是否需要处理
     */
    boolean needProcess(Class<?> beanClass);

    /**
     * 源属性配置类
     * @return 源属性配置类
     */
    Class<? extends BaseCloudConfigProperties> getSourcePropertiesClass();

    /**
     * 处理
     * @param beanFactory Bean工厂
     * @param environment 环境
     * @param bean 待处理的Bean
     * @param sourceProperties 源属性配置
     */
    void process(ConfigurableListableBeanFactory beanFactory, Environment environment, Object bean, BaseCloudConfigProperties sourceProperties);
}
