package org.ralmemex.cloud.config.processor;

import org.ralmemex.cloud.config.properties.BaseCloudConfigProperties;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * Strategy for turning a source cloud config properties class into a target properties bean
 * registered in the bean factory.
 */
public interface ConfigPropertiesProcessor {

    /**
     * 判断是否需要处理
     *
     * @param clazz 要处理的类
     * @return 是否需要处理
     */
    boolean needProcess(Class<?> clazz);

    /**
     * 获取原始属性类
     *
     * @return 原始属性类
     */
    Class<? extends BaseCloudConfigProperties> getSourcePropertiesClass();

    /**
     * 处理
     *
     * @param beanFactory        beanFactory
     * @param environment        Spring 环境变量
     * @param clazz              要处理的对象
     * @param targetProperties   要注册的 BEAN
     */
    void process(
            ConfigurableListableBeanFactory beanFactory,
            Environment environment,
            Object clazz,
            BaseCloudConfigProperties targetProperties
    );

}
