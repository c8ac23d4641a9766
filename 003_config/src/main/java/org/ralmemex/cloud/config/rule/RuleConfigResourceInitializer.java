/*
 * Once all singletons exist, checks the application name and the rule file extension, then builds
 * one Jackson mapper for that format. For each pair of resource processor and rule processor, and
 * for each rule bean info, it registers a converter bean and a data source bean in the bean
 * factory. The data source definition refers to the converter by name and carries the rule
 * property delegate. The data source is then fetched with getBean and handed back to the rule
 * processor through registerProperty.
 */
package org.ralmemex.cloud.config.rule;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ClassUtils;
import org.apache.commons.lang3.StringUtils;
import org.ralmemex.aop.utils.SimpleReflectUtils;
import org.ralmemex.cloud.config.rule.processor.RuleBeanInfo;
import org.ralmemex.cloud.config.rule.processor.RuleConfigResourceProcessor;
import org.ralmemex.cloud.config.rule.processor.RuleProcessor;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;
import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResource;
import org.ralmemex.exception.CattleException;
import org.ralmemex.exception.ExceptionWrapUtils;
import org.ralmemex.utils.auxiliary.EnvUtils;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.core.env.Environment;

public class RuleConfigResourceInitializer implements SmartInitializingSingleton {

    /**
     * 规则名称后缀
     */
    private static final String RULE_SUFFIX = "Rule";

    /**
     * beanFactory
     */
    private final DefaultListableBeanFactory beanFactory;

    /**
     * 环境变量
     */
    private final Environment environment;
    /**
     * 属性
     */
    private final RuleConfigProperties ruleConfigProperties;
    /**
     * 规则配置资源处理器
     */
    private final List<RuleConfigResourceProcessor> ruleConfigResourceProcessors;
    /**
     * 规则处理器
     */
    private final List<RuleProcessor> ruleProcessors;

    /**
     * Either list may be null when no beans of that kind exist; afterSingletonsInstantiated checks
     * for this before use.
     */
    public RuleConfigResourceInitializer(
            DefaultListableBeanFactory beanFactory,
            Environment environment,
            RuleConfigProperties ruleConfigProperties,
            List<RuleConfigResourceProcessor> ruleConfigResourceProcessors,
            List<RuleProcessor> ruleProcessors
    ) {
        this.beanFactory = beanFactory;
        this.environment = environment;
        this.ruleConfigProperties = ruleConfigProperties;
        this.ruleConfigResourceProcessors = ruleConfigResourceProcessors;
        this.ruleProcessors = ruleProcessors;
    }

    @Override
    public void afterSingletonsInstantiated() {
        // A null or empty list of either kind leaves no pairs to build, so the method returns
        // before any validation runs.
        if (CollectionUtils.isEmpty(ruleConfigResourceProcessors) || CollectionUtils.isEmpty(ruleProcessors)) {
            return;
        }

        // 校验应用服务名
        if (StringUtils.isBlank(EnvUtils.getApplicationName(environment))) {
            // Checked up front because non-shared rule resource names append the lower-cased
            // application name.
            throw new CattleException("没有设置应用服务名");
        }

        String fileExtension = ruleConfigProperties.getFileExtension();
        if (StringUtils.isBlank(fileExtension)) {
            throw new CattleException("规则文件类型为空");
        }

        // Only .json, compared ignoring case, and .xml, compared exactly, get past this check; for
        // example .JSON passes while .XML throws here.
        if (!(fileExtension.equalsIgnoreCase(RuleConfigConstants.RULE_FILE_EXT_JSON) || fileExtension.equals(RuleConfigConstants.RULE_FILE_EXT_XML))) {
            throw new CattleException(String.format("规则文件类型'%s'不支持", fileExtension));
        }

        // 确定序列化类
        String mapperClassName = null;
        // The JSON branch uses the plain ObjectMapper; XML needs XmlMapper, which extends
        // ObjectMapper and so fits the cast below.
        if (fileExtension.equalsIgnoreCase(RuleConfigConstants.RULE_FILE_EXT_JSON)) {
            mapperClassName = "com.fasterxml.jackson.databind.ObjectMapper";
        } else if (fileExtension.equals(RuleConfigConstants.RULE_FILE_EXT_XML)) {
            mapperClassName = "com.fasterxml.jackson.dataformat.xml.XmlMapper";
        }

        if (StringUtils.isBlank(mapperClassName)) {
            throw new CattleException(String.format("规则文件类型'%s'没有相应规则转换器工厂Bean名称", fileExtension));
        }

        Class<?> mapperClass;
        try {
            // Loads the class by name, so the XML dataformat library is needed only when .xml is
            // configured; a missing class is wrapped and rethrown.
            mapperClass = ClassUtils.getClass(mapperClassName, true);
        } catch (ClassNotFoundException e) {
            throw ExceptionWrapUtils.wrap(e);
        }
        if (mapperClass == null) {
            throw new CattleException(String.format("规则文件类型'%s'没有找到相应序列化类'%s'", fileExtension, mapperClassName));
        }

        // This single mapper instance goes to every converter bean registered below, so its
        // settings apply to all rules.
        ObjectMapper objectMapper = (ObjectMapper) SimpleReflectUtils.instance(mapperClass, new Class[0]);
        // Rule files may hold fields that the rule class lacks without failing deserialization.
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // Every resource processor is combined with every rule bean info, so bean names differ
        // per pair: they start with the resource processor's class name.
        ruleConfigResourceProcessors.forEach(ruleConfigResourceProcessor -> {
            String resourceProcessorName = StringUtils.uncapitalize(ruleConfigResourceProcessor.getClass().getSimpleName());
            ruleProcessors.forEach(ruleProcessor -> {
                // Each rule processor supplies its own rule bean infos, and each info yields one
                // converter and one data source per resource processor.
                RuleBeanInfo<?>[] beanInfos = ruleProcessor.getBeanInfos();

                // Worked example: resource processor class FooResourceProcessor, rule name
                // driverCapacityRule, category biz, application name Order and extension .json
                // give the prefix fooResourceProcessor and the rule name driver-capacity. The
                // resource name is driver-capacity-order.json, or driver-capacity.json when the
                // rule is shared, and the converter bean is
                // fooResourceProcessorBizDriverCapacityConverter.
                Arrays.stream(beanInfos).forEach(beanInfo -> {

                    // 规则名称
                    // 去除规则名称结尾的 Rule
                    // driverCapacityRule ——> driver-capacity
                    String ruleName = org.ralmemex.utils.auxiliary.StringUtils.camel2Hyphen(
                            beanInfo.getRuleName().endsWith(RULE_SUFFIX) ?
                                    beanInfo.getRuleName().substring(0, beanInfo.getRuleName().length() - RULE_SUFFIX.length()) :
                                    beanInfo.getRuleName()
                    );
                    // p-xxx-yyy-converter ——> pXxxYyyConverter
                    String converterBeanName = org.ralmemex.utils.auxiliary.StringUtils.hyphen2Camel(String.format("%s-%s-%s-converter", resourceProcessorName, beanInfo.getCategoryName(), ruleName));
                    // p-xxx-yyy-data-source ——> pXxxYyyDataSource
                    String dataSourceBeanName = org.ralmemex.utils.auxiliary.StringUtils.hyphen2Camel(String.format("%s-%s-%s-data-source", resourceProcessorName, beanInfo.getCategoryName(), ruleName));

                    // 资源所需要的 Props
                    Map<String, Object> props = ruleConfigResourceProcessor.getRuleConfigResourceProps(
                            beanFactory,
                            environment,
                            beanInfo.getCategoryName(),
                            // ruleName(driver-capacity) + 分割符(-) + appName + 扩展名(.json)，共享规则不带 appName
                            ruleName + (beanInfo.isShare() ? "" : "-" + EnvUtils.getApplicationName(environment).toLowerCase()) + fileExtension.toLowerCase()
                    );
                    // 注册规则转换器 Bean
                    registerConverterBean(
                            objectMapper,
                            beanInfo.getRuleClass(),
                            ruleProcessor.getConverterFactoryBeanName(fileExtension),
                            converterBeanName
                    );
                    // 注册数据源 Bean
                    registerBean(
                            ruleConfigResourceProcessor.getFactoryBeanName(),
                            props,
                            dataSourceBeanName,
                            // 注入规则属性代理
                            beanInfo.getRulePropertyDelegate(),
                            // 规则转换器 Bean
                            converterBeanName
                    );
                    // 注册规则属性
                    // 先注册数据源，在将 Bean 注册进规则中
                    BaseRuleConfigResource<?> ruleConfigDataSource = beanFactory.getBean(dataSourceBeanName, BaseRuleConfigResource.class);
                    // getBean creates the data source now and resolves its converter reference,
                    // because definitions registered after singleton pre-instantiation are not
                    // created by the container on its own; the rule processor then receives the
                    // live resource.
                    ruleProcessor.registerProperty(ruleConfigDataSource);
                });
            });
        });
    }

    /**
     * 注册规则转换器 Bean
     *
     * @param objectMapper             序列化器
     * @param ruleClass                规则类型
     * @param converterFactoryBeanName 转换器工厂 Bean 类型
     * @param beanName                 注册 BeanName
     */
    private void registerConverterBean(
            ObjectMapper objectMapper,
            Class<?> ruleClass,
            String converterFactoryBeanName,
            String beanName
    ) {
        // The string is used as the bean class name, so getConverterFactoryBeanName must return a
        // fully qualified class that has objectMapper and ruleClass properties for the values set
        // below.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(converterFactoryBeanName);
        builder.addPropertyValue("objectMapper", objectMapper);
        builder.addPropertyValue("ruleClass", ruleClass);
        // Two infos with the same category and rule name under one resource processor produce the
        // same bean name; whether the second registration replaces the first or fails depends on
        // the factory's bean definition overriding setting.
        beanFactory.registerBeanDefinition(beanName, builder.getBeanDefinition());
    }

    /**
     * 注册 Bean
     *
     * @param factoryBeanName Bean 类型
     * @param props           Bean 属性
     * @param beanName        注册 Bean 的 name
     */
    private void registerBean(
            String factoryBeanName,
            Map<String, Object> props,
            String beanName,
            RulePropertyDelegate<?, ?> rulePropertyDelegate,
            String converterBeanName
    ) {
        // As with the converter, factoryBeanName is used as the class name of the data source
        // bean.
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(factoryBeanName);

        // 设置资源属性
        props.forEach((propName, propValue) -> {
            // Hyphenated property keys are turned into camel case so they match the bean's
            // property names.
            builder.addPropertyValue(org.ralmemex.utils.auxiliary.StringUtils.hyphen2Camel(propName), propValue);
        });

        // A runtime reference by bean name that is resolved when the data source is created, so
        // the converter definition must exist by the time getBean is called.
        builder.addPropertyReference("ruleConverter", converterBeanName);

        builder.addPropertyValue("rulePropertyDelegate", rulePropertyDelegate);

        beanFactory.registerBeanDefinition(beanName, builder.getBeanDefinition());
    }
}
