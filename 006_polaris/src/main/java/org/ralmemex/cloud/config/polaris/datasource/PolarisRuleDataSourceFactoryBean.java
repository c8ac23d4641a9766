/*
 * Lets Spring create a PolarisRuleDataSource from setter-injected values. afterPropertiesSet
 * builds it once, after every setter has run. getObject returns that single instance, and destroy
 * closes it.
 */
package org.ralmemex.cloud.config.polaris.datasource;

import com.tencent.polaris.configuration.api.core.ConfigFileService;

import org.ralmemex.cloud.config.AbstractDataSource;
import org.ralmemex.cloud.config.Converter;
import org.ralmemex.cloud.config.property.PropertyDelegate;
import org.ralmemex.cloud.constants.RuleType;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

import lombok.Setter;

/**
 * Builds one PolarisRuleDataSource from the properties RuleDataSourceProcessor sets, and closes it
 * when the bean is destroyed.
 */
@Setter
public class PolarisRuleDataSourceFactoryBean<T> implements FactoryBean<AbstractDataSource<T>>, InitializingBean, DisposableBean {

    private ConfigFileService configFileService;
    private String namespace;
    private String fileGroup;
    private String fileName;
    private Converter<T> converter;
    private PropertyDelegate<T> propertyDelegate;
    private String name;
    private RuleType type;
    /**
     * Stays null until afterPropertiesSet, so getObject returns null before then.
     */
    private PolarisRuleDataSource<T> dataSource;

    @Override
    public void afterPropertiesSet() {
        dataSource = new PolarisRuleDataSource<>(name, type, propertyDelegate, converter, configFileService,
                namespace, fileGroup, fileName);
    }

    @Override
    public AbstractDataSource<T> getObject() {
        return dataSource;
    }

    @Override
    public Class<?> getObjectType() {
        // Gives the concrete class without needing the instance, so Spring can match the type
        // early.
        return PolarisRuleDataSource.class;
    }

    @Override
    public void destroy() {
        // Skips closing when the data source was never built.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
