/*
 * Spring factory bean that builds an XmlDiscoveryConverter from its two setter-injected
 * properties. getObject makes a new converter from the current objectMapper and ruleClass on each
 * call, with no check that either was set, so both must be set before the first call.
 */
package org.ralmemex.cloud.rule.discovery.converter.factorybean;

import com.fasterxml.jackson.dataformat.xml.XmlMapper;

import org.ralmemex.cloud.rule.discovery.converter.XmlDiscoveryConverter;
import org.springframework.beans.factory.FactoryBean;

public class XmlDiscoveryConverterFactoryBean<T> implements FactoryBean<XmlDiscoveryConverter<T>> {

    private XmlMapper objectMapper;
    private Class<T> ruleClass;

    public XmlMapper getObjectMapper() {
        return objectMapper;
    }

    public void setObjectMapper(XmlMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public Class<T> getRuleClass() {
        return ruleClass;
    }

    public void setRuleClass(Class<T> ruleClass) {
        this.ruleClass = ruleClass;
    }

    @Override
    public XmlDiscoveryConverter<T> getObject() throws Exception {
        return new XmlDiscoveryConverter<>(objectMapper, ruleClass);
    }

    @Override
    public Class<?> getObjectType() {
        // Reports the raw class, because the type argument T is erased at runtime.
        return XmlDiscoveryConverter.class;
    }

}
