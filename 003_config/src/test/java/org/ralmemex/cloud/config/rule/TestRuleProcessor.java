/*
 * Gives the resource-module tests one application-side RuleProcessor: two Limit rules, each backed
 * by its own Delegate that records the values delivered to it, and a converter factory that reads
 * content as JSON into the rule class. Every resource handed to registerProperty is kept in
 * registered for tests to inspect. The nested Application boots it with a demo registration.
 */
package org.ralmemex.cloud.config.rule;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.ralmemex.cloud.TestRegistration;
import org.ralmemex.cloud.config.rule.processor.RuleBeanInfo;
import org.ralmemex.cloud.config.rule.processor.RuleConverter;
import org.ralmemex.cloud.config.rule.processor.RuleProcessor;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;
import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResource;
import org.ralmemex.cloud.property.AbstractSimplePropertyListener;
import org.ralmemex.cloud.property.DynamicRuleProperty;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.cloud.client.serviceregistry.Registration;
import org.springframework.context.annotation.Bean;

/**
 * The application's part of the rule resources, for the tests of the resource modules: its rules
 * (category "order": "DriverCapacityRule" and the shared "sharedLimit"), their property delegates
 * and its converter factory.
 */
public class TestRuleProcessor implements RuleProcessor {

    /**
     * Public, so tests can read each rule's values directly.
     */
    public final Delegate capacity = new Delegate();

    public final Delegate shared = new Delegate();

    /**
     * Thread-safe list of every resource passed to registerProperty, in arrival order.
     */
    public final List<BaseRuleConfigResource<?>> registered = new CopyOnWriteArrayList<>();

    @Override
    public RuleBeanInfo<?>[] getBeanInfos() {
        // A new array on each call; the second rule is shared, so its resource name omits the
        // service name.
        return new RuleBeanInfo<?>[]{
                new RuleBeanInfo<>("order", "DriverCapacityRule", Limit.class, capacity, false),
                new RuleBeanInfo<>("order", "sharedLimit", Limit.class, shared, true)};
    }

    @Override
    public String getConverterFactoryBeanName(String fileExtension) {
        // The same factory bean for every extension, so all content is read as JSON.
        return ConverterFactoryBean.class.getName();
    }

    @Override
    public void registerProperty(BaseRuleConfigResource<?> ruleConfigResource) {
        registered.add(ruleConfigResource);
    }

    public record Limit(int limit) {
    }

    @SpringBootConfiguration
    @EnableAutoConfiguration
    public static class Application {

        @Bean
        Registration registration() {
            // Service id demo with no metadata.
            return TestRegistration.of("demo", Map.of());
        }

        @Bean
        TestRuleProcessor testRuleProcessor() {
            return new TestRuleProcessor();
        }
    }

    public static class Delegate implements RulePropertyDelegate<Limit, DynamicRuleProperty<Limit>> {

        private final DynamicRuleProperty<Limit> property = new DynamicRuleProperty<>();

        public final List<Limit> values = new CopyOnWriteArrayList<>();

        Delegate() {
            // Registered before any value exists, so values collects every distinct update in
            // order; DynamicRuleProperty drops equal repeats before they get here.
            property.addListener(new AbstractSimplePropertyListener<>() {
                @Override
                public void configUpdate(Limit limit) {
                    values.add(limit);
                }
            });
        }

        @Override
        public DynamicRuleProperty<Limit> getRuleProperty() {
            return property;
        }

        @Override
        public void updateValue(Limit limit) {
            property.updateValue(limit);
        }
    }

    public static class ConverterFactoryBean implements FactoryBean<RuleConverter<Object>> {

        /**
         * Both are set through setters before use; the converter lambda reads them when it runs,
         * not when getObject is called.
         */
        private ObjectMapper objectMapper;

        private Class<?> ruleClass;

        public void setObjectMapper(ObjectMapper objectMapper) {
            this.objectMapper = objectMapper;
        }

        public void setRuleClass(Class<?> ruleClass) {
            this.ruleClass = ruleClass;
        }

        @Override
        public RuleConverter<Object> getObject() {
            return content -> {
                try {
                    // For example, content {"limit":5} with ruleClass Limit gives Limit(5).
                    return objectMapper.readValue(content, ruleClass);
                } catch (Exception e) {
                    // Any parse failure is rethrown unchecked, with the cause kept.
                    throw new IllegalArgumentException(e);
                }
            };
        }

        @Override
        public Class<?> getObjectType() {
            // The raw RuleConverter type, since the rule class is known only per instance.
            return RuleConverter.class;
        }
    }
}
