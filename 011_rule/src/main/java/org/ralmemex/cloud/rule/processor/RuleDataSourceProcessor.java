/*
 * After all singletons exist, builds rule data sources by pairing every RuleConfigProcessor with
 * every RuleProcessor, both obtained through ServiceLoaderUtils. For each bean info it derives
 * bean names and registers a converter definition holding one shared Jackson mapper. It then
 * fetches properties from the config processor under a derived key and registers the data-source
 * definition. Finally it instantiates the data source and hands it back to the rule processor.
 */
package org.ralmemex.cloud.rule.processor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.context.SpringContext;
import org.ralmemex.aop.utils.ServiceLoaderUtils;
import org.ralmemex.aop.utils.SimpleReflectUtils;
import org.ralmemex.cloud.config.AbstractDataSource;
import org.ralmemex.cloud.config.processor.RuleConfigProcessor;
import org.ralmemex.cloud.config.property.PropertyDelegate;
import org.ralmemex.cloud.constants.RuleType;
import org.ralmemex.cloud.rule.configure.RuleProperties;
import org.ralmemex.cloud.rule.constants.DataType;
import org.ralmemex.exception.CommonException;
import org.ralmemex.exception.CommonRuntimeException;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.ralmemex.utils.reflect.ClassUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

public class RuleDataSourceProcessor implements SmartInitializingSingleton {

    private static final Logger logger = LoggerFactory.getLogger(RuleDataSourceProcessor.class);

    /**
     * Stripped before hyphenation; a name that is exactly "Rule" leaves an empty string.
     */
    private static final String RULE_SUFFIX = "Rule";

    private final DefaultListableBeanFactory beanFactory;
    private final RuleProperties ruleProperties;
    private final Environment environment;

    public RuleDataSourceProcessor(DefaultListableBeanFactory beanFactory, RuleProperties ruleProperties, Environment environment) {
        this.beanFactory = beanFactory;
        this.ruleProperties = ruleProperties;
        this.environment = environment;
    }

    @Override
    public void afterSingletonsInstantiated() {
        try {
            Set<RuleConfigProcessor> ruleConfigProcessors = ServiceLoaderUtils.getService(RuleConfigProcessor.class);
            Set<RuleProcessor> ruleProcessors = ServiceLoaderUtils.getService(RuleProcessor.class);
            // When either plugin set is empty it returns without registering anything, so the name
            // and type checks below apply only when rules are in use.
            if (CollectionUtils.isEmpty(ruleConfigProcessors) || CollectionUtils.isEmpty(ruleProcessors)) {
                return;
            }
            String applicationName = SpringContext.get().getApplicationName();
            if (StringUtils.isBlank(applicationName)) {
                throw new CommonRuntimeException("没有设置应用服务名");
            }
            // A null type fails startup with a runtime exception instead of being defaulted.
            DataType dataType = ruleProperties.getType();
            if (dataType == null) {
                throw new CommonRuntimeException("规则数据源的数据类型为空");
            }
            // The mapper class is chosen by name and loaded reflectively, so the XML dataformat
            // module is needed on the classpath only when the type is XML.
            String mapperClassName = null;
            if (dataType == DataType.JSON) {
                mapperClassName = "com.fasterxml.jackson.databind.ObjectMapper";
            } else if (dataType == DataType.XML) {
                mapperClassName = "com.fasterxml.jackson.dataformat.xml.XmlMapper";
            }
            if (StringUtils.isBlank(mapperClassName)) {
                throw new CommonRuntimeException("数据类型'" + dataType.toString() + "'没有相应规则转换器工厂Bean名称");
            }
            Class<?> mapperClass = ClassUtils.getClass(mapperClassName, true);
            if (mapperClass == null) {
                throw new CommonRuntimeException("数据类型'" + dataType.toString() + "'没有相应序列化工具类");
            }
            ObjectMapper objectMapper;
            try {
                // The cast holds for both, since XmlMapper extends ObjectMapper; a failure to
                // instantiate is rethrown with the data type in the message.
                objectMapper = (ObjectMapper) SimpleReflectUtils.instance(mapperClass);
            } catch (CommonException e) {
                throw new CommonRuntimeException("数据类型'" + dataType.toString() + "'相应序列化工具类,初始化失败", e);
            }
            // Unknown fields are ignored instead of failing deserialization. Every converter and
            // every initializeObjectMapper call share this one mapper, so one rule processor's
            // customizations apply to all.
            objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // Every pairing runs: two config processors and three rule processors with two bean
            // infos each give twelve converter and twelve data-source definitions, plus six
            // initializeObjectMapper calls.
            ruleConfigProcessors.forEach(ruleConfigProcessor -> ruleProcessors.forEach(ruleProcessor -> {
                RuleType ruleType = ruleProcessor.getType();
                String configType = ruleConfigProcessor.getType().toString().toLowerCase();
                ruleProcessor.initializeObjectMapper(objectMapper);
                RuleBeanInfo[] beanInfos = ruleProcessor.getBeanInfos();
                Arrays.stream(beanInfos).forEach(beanInfo -> {
                    // Declared outside the try so the error log can name the data source; it stays
                    // null if the failure comes before it is assigned.
                    String dataSourceName = null;
                    try {
                        // Strips a trailing "Rule" and hyphenates, e.g. FlowRule with a ruleType
                        // printing FLOW, JSON and the Nacos processor gives name "flow", converter
                        // "nacos-flow-flow-json-converter", data source
                        // "nacos-flow-flow-datasource", key "flow-flow-app.json" for application
                        // "app"; the bean names differ per config processor.
                        String name = org.ralmemex.utils.auxiliary.StringUtils.camel2Hyphen(beanInfo.getName().endsWith(RULE_SUFFIX) ?
                                beanInfo.getName().substring(0, beanInfo.getName().length() - RULE_SUFFIX.length()) : beanInfo.getName());
                        // 规则转换器名称
                        String converterBeanName = configType + "-" + ruleType.toString().toLowerCase() + "-" + name + "-" +
                                dataType.toString().toLowerCase() + "-converter";
                        // 数据源名称
                        String beanName = configType + "-" + ruleType.toString().toLowerCase() + "-" + name + "-datasource";
                        // 规则数据源名称
                        dataSourceName = ruleType.toString().toLowerCase() + "-" + name;
                        // 注册规则转换器
                        registerConverterBean(objectMapper, beanInfo.getClazz(), ruleProcessor.getConverterFactoryBeanName(dataType), converterBeanName);
                        // 工厂类型
                        String factoryBeanName = ruleConfigProcessor.getFactoryBeanName();
                        // 获取属性注入
                        Map<String, Object> props = ruleConfigProcessor.getDataSourceProps(beanFactory, environment,
                                dataSourceName.toLowerCase() + (beanInfo.isUseApplicationName() ? "-" + applicationName.toLowerCase() : "")
                                        + "." + dataType.toString().toLowerCase());
                        // 注册数据源
                        registerBean(name, ruleType, factoryBeanName, props, beanName, beanInfo.getPropertyDelegate(), converterBeanName);
                        // Both definitions are registered above, so getBean creates the data
                        // source through its factory class, resolving the converter by bean name;
                        // the cast needs that class to yield an AbstractDataSource.
                        AbstractDataSource<?> dataSource = (AbstractDataSource<?>) beanFactory.getBean(beanName);
                        ruleProcessor.registerProperty(dataSource);
                    } catch (Throwable e) {
                        // A failure for one bean info is logged and the loop moves to the next.
                        // This includes a duplicate bean name that Spring rejects when overriding
                        // is disabled.
                        logger.error("规则数据源'" + dataSourceName + "'构建异常:" + e.getMessage(), e);
                    }
                });
            }));
        } catch (CommonException e) {
            // A CommonException raised in this block is rethrown unchecked, which aborts context
            // startup.
            throw ExceptionWrapUtils.wrapRuntime(e);
        }
    }

    /**
     * factoryBeanName becomes the class of a generic definition. Keys from props go through
     * hyphen2Camel. converter, propertyDelegate, name and type are added afterwards, so they
     * replace any same-named entry from props.
     */
    private void registerBean(String name, RuleType type, String factoryBeanName, Map<String, Object> props, String beanName, PropertyDelegate<?> propertyDelegate, String converterBeanName) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(factoryBeanName);
        props.forEach((propName, propValue) -> builder.addPropertyValue(org.ralmemex.utils.auxiliary.StringUtils.hyphen2Camel(propName), propValue));
        builder.addPropertyReference("converter", converterBeanName);
        builder.addPropertyValue("propertyDelegate", propertyDelegate);
        builder.addPropertyValue("name", name);
        builder.addPropertyValue("type", type);
        // 注册BeanDefinition
        beanFactory.registerBeanDefinition(beanName, builder.getBeanDefinition());
    }

    /**
     * The converter factory class named by the rule processor receives the shared mapper and the
     * rule class as plain values, so every converter uses the same mapper instance.
     */
    private void registerConverterBean(ObjectMapper objectMapper, Class<?> ruleClass, String converterFactoryBeanName, String beanName) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(converterFactoryBeanName);
        builder.addPropertyValue("objectMapper", objectMapper);
        builder.addPropertyValue("ruleClass", ruleClass);
        // 注册BeanDefinition
        beanFactory.registerBeanDefinition(beanName, builder.getBeanDefinition());
    }

}
