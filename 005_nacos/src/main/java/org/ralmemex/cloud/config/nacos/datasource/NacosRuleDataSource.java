/*
 * Reads one Nacos data ID in one group, as a rule data source. The constructor builds a
 * NacosRuleConfigResource on the same manager, group, data ID and timeout, with the delegate
 * wrapped as a rule delegate. readSource fetches the text directly from the config service, apart
 * from that resource, and close ends only the resource.
 */
package org.ralmemex.cloud.config.nacos.datasource;

import com.alibaba.cloud.nacos.NacosConfigManager;
import com.alibaba.nacos.api.exception.NacosException;

import java.util.concurrent.ThreadFactory;

import org.ralmemex.cloud.config.AbstractDataSource;
import org.ralmemex.cloud.config.Converter;
import org.ralmemex.cloud.config.nacos.resource.NacosRuleConfigResource;
import org.ralmemex.cloud.config.property.PropertyDelegate;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;
import org.ralmemex.cloud.constants.RuleType;
import org.ralmemex.exception.CommonException;

/**
 * Rule data source on one Nacos data ID: a NacosRuleConfigResource reads it and hands every change
 * to the property delegate.
 */
public class NacosRuleDataSource<T> extends AbstractDataSource<T> {

    private final NacosConfigManager nacosConfigManager;
    private final String groupId;
    private final String dataId;
    private final long readTimeout;
    /**
     * Created in the constructor and never replaced, so close() always has a resource to close.
     */
    private final NacosRuleConfigResource<T> resource;

    public NacosRuleDataSource(String name, RuleType type, PropertyDelegate<T> propertyDelegate, Converter<T> converter,
                               NacosConfigManager nacosConfigManager, ThreadFactory threadFactory,
                               String groupId, String dataId, long readTimeout) {
        super(name, type, propertyDelegate, converter);
        this.nacosConfigManager = nacosConfigManager;
        this.groupId = groupId;
        this.dataId = dataId;
        this.readTimeout = readTimeout;
        // converter::convert adapts the data source's Converter to the function type the resource
        // expects.
        this.resource = new NacosRuleConfigResource<>(nacosConfigManager, threadFactory, groupId, dataId, readTimeout,
                RulePropertyDelegate.of(propertyDelegate), converter::convert);
    }

    @Override
    public String readSource() throws CommonException {
        try {
            // Blocks for at most readTimeout milliseconds and returns the text held for this data
            // ID and group.
            return nacosConfigManager.getConfigService().getConfig(dataId, groupId, readTimeout);
        } catch (NacosException e) {
            // The Nacos failure is rethrown as a CommonException with the same message, and the
            // original is kept as its cause.
            throw new CommonException(e.getMessage(), e);
        }
    }

    @Override
    public void close() {
        resource.close();
    }
}
