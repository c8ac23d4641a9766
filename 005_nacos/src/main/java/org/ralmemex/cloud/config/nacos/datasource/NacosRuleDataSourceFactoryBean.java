/*
 * Lets Spring create a NacosRuleDataSource from setter-injected values. The data source is built
 * once in afterPropertiesSet, after every setter has run. getObject returns that same instance on
 * each call, and destroy closes it.
 */
package org.ralmemex.cloud.config.nacos.datasource;

import com.alibaba.cloud.nacos.NacosConfigManager;

import java.util.concurrent.ThreadFactory;

import org.ralmemex.cloud.config.AbstractDataSource;
import org.ralmemex.cloud.config.Converter;
import org.ralmemex.cloud.config.property.PropertyDelegate;
import org.ralmemex.cloud.constants.RuleType;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

import lombok.Setter;

/**
 * Builds one NacosRuleDataSource from the properties RuleDataSourceProcessor sets, and closes it
 * when the bean is destroyed.
 */
@Setter
public class NacosRuleDataSourceFactoryBean<T> implements FactoryBean<AbstractDataSource<T>>, InitializingBean, DisposableBean {

    private NacosConfigManager nacosConfigManager;
    private ThreadFactory threadFactory;
    private String groupId;
    private String dataId;
    private long readTimeout;
    private Converter<T> converter;
    private PropertyDelegate<T> propertyDelegate;
    private String name;
    private RuleType type;
    /**
     * Stays null until afterPropertiesSet runs, so getObject returns null if it is called earlier.
     */
    private NacosRuleDataSource<T> dataSource;

    @Override
    public void afterPropertiesSet() {
        dataSource = new NacosRuleDataSource<>(name, type, propertyDelegate, converter, nacosConfigManager, threadFactory,
                groupId, dataId, readTimeout);
    }

    @Override
    public AbstractDataSource<T> getObject() {
        return dataSource;
    }

    @Override
    public Class<?> getObjectType() {
        // Reports the concrete class even before the instance exists, so Spring can match the type
        // without creating the bean.
        return NacosRuleDataSource.class;
    }

    @Override
    public void destroy() {
        // The check covers a bean that is destroyed before afterPropertiesSet has built the data
        // source.
        if (dataSource != null) {
            dataSource.close();
        }
    }
}
