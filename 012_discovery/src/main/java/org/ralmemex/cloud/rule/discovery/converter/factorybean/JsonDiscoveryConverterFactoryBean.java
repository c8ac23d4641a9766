package org.ralmemex.cloud.rule.discovery.converter.factorybean;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.ralmemex.cloud.rule.discovery.converter.JsonDiscoveryConverter;
import org.springframework.beans.factory.FactoryBean;

/**
 * Spring factory bean building a JSON converter from the injected mapper and rule class; both are
 * expected to be set before getObject.
 */
public class JsonDiscoveryConverterFactoryBean<T> implements FactoryBean<JsonDiscoveryConverter<T>> {

    private ObjectMapper objectMapper;
    private Class<T> ruleClass;

    public ObjectMapper getObjectMapper() {
        return objectMapper;
    }

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public Class<T> getRuleClass() {
        return ruleClass;
    }

    public void setRuleClass(Class<T> ruleClass) {
        this.ruleClass = ruleClass;
    }

    /**
     * Builds a new converter on each call. Fields never set are passed on as null.
     */
    @Override
    public JsonDiscoveryConverter<T> getObject() throws Exception {
        return new JsonDiscoveryConverter<>(objectMapper, ruleClass);
    }

    /**
     * Reports the raw converter class, since T is erased at runtime. Spring can match this type
     * without calling getObject.
     */
    @Override
    public Class<?> getObjectType() {
        return JsonDiscoveryConverter.class;
    }

}
