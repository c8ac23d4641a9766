/*
 * Registers a bean post-processor while the context initializes. The post-processor passes each
 * initialized bean to the first service-loaded ConfigPropertiesProcessor whose needProcess accepts
 * the bean's class. Service loading happens once, in execute, and the resulting set is shared by
 * every later post-processing call. Before processing, the processor's source properties bean is
 * fetched from the factory, and its type must equal the processor's type.
 */
package org.ralmemex.cloud.config.initialize;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.event.ContextInitializeEvent;
import org.ralmemex.aop.processor.SortedBeanPostProcessor;
import org.ralmemex.aop.utils.ServiceLoaderUtils;
import org.ralmemex.cloud.config.processor.ConfigPropertiesProcessor;
import org.ralmemex.cloud.config.properties.BaseCloudConfigProperties;
import org.ralmemex.exception.CommonException;
import org.ralmemex.exception.CommonRuntimeException;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * 服务配置属性处理初始化
 *
 */
public class ConfigInitialize implements ContextInitializeEvent {

    @Override
    public void execute(ConfigurableListableBeanFactory beanFactory, Environment environment) throws Throwable {
        // 所有服务配置数据源属性配置适配器
        Set<ConfigPropertiesProcessor> configPropertiesProcessors;
        try {
            configPropertiesProcessors = ServiceLoaderUtils.getService(ConfigPropertiesProcessor.class);
        } catch (CommonException e) {
            // The checked loading failure is rethrown as a runtime exception, so no post-processor
            // is registered.
            throw ExceptionWrapUtils.wrapRuntime(e);
        }

        // 注册自定义服务配置处理器，如果有新处理器新增，只需要在依赖到此工程下，即可将处理器加载处理
        String processorName = StringUtils.uncapitalize(this.getClass().getSimpleName()) + "Processor";
        // For this class the singleton name is configInitializeProcessor: the simple name
        // ConfigInitialize, uncapitalized, plus the Processor suffix.
        beanFactory.registerSingleton(processorName, new SortedBeanPostProcessor() {
            @Override
            public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
                // 属性配置适配器
                ConfigPropertiesProcessor configPropertiesProcessor =
                        configPropertiesProcessors.stream()
                                .filter(processor -> processor.needProcess(bean.getClass()))
                                .findFirst().orElse(null);
                // Only the first matching processor runs, so with several matches the set's
                // iteration order decides which one. A bean that no processor accepts is returned
                // unchanged.
                if (configPropertiesProcessor != null) {

                    // 源属性配置
                    BaseCloudConfigProperties sourcePropertiesBean =
                            beanFactory.getBean(configPropertiesProcessor.getSourcePropertiesClass());
                    // 校验服务配置数据源属性配置适配器的类型是否与源属性配置的类型一致
                    if (configPropertiesProcessor.getType() != sourcePropertiesBean.getType()) {
                        // A mismatch fails post-processing of this bean and stops its creation.
                        throw new CommonRuntimeException("服务配置数据源属性配置适配器的类型与源属性配置的类型不一致");
                    }

                    configPropertiesProcessor.process(beanFactory, environment, bean, sourcePropertiesBean);
                }
                return bean;
            }

            @Override
            public int getOrder() {
                // Integer.MIN_VALUE is the smallest order value, which Spring's ordering ranks
                // first.
                return Integer.MIN_VALUE;
            }
        });
    }
}
