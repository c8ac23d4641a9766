/*
 * Reads one Polaris config file, given by namespace, group and name, as a rule data source. The
 * constructor builds a PolarisRuleConfigResource on the same file, with the delegate wrapped as a
 * rule delegate. readSource asks the ConfigFileService for the file's current content on each
 * call, and close ends only the resource.
 */
package org.ralmemex.cloud.config.polaris.datasource;

import com.tencent.polaris.configuration.api.core.ConfigFileService;

import org.ralmemex.cloud.config.AbstractDataSource;
import org.ralmemex.cloud.config.Converter;
import org.ralmemex.cloud.config.polaris.resource.PolarisRuleConfigResource;
import org.ralmemex.cloud.config.property.PropertyDelegate;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;
import org.ralmemex.cloud.constants.RuleType;

/**
 * Rule data source on one Polaris config file: a PolarisRuleConfigResource reads it and hands every
 * change to the property delegate.
 */
public class PolarisRuleDataSource<T> extends AbstractDataSource<T> {

    private final ConfigFileService configFileService;
    private final String namespace;
    private final String fileGroup;
    private final String fileName;
    /**
     * Built once in the constructor, so close() always has a resource to close.
     */
    private final PolarisRuleConfigResource<T> resource;

    public PolarisRuleDataSource(String name, RuleType type, PropertyDelegate<T> propertyDelegate, Converter<T> converter,
                                 ConfigFileService configFileService, String namespace, String fileGroup, String fileName) {
        super(name, type, propertyDelegate, converter);
        this.configFileService = configFileService;
        this.namespace = namespace;
        this.fileGroup = fileGroup;
        this.fileName = fileName;
        // converter::convert adapts the data source's Converter to the function type the resource
        // takes.
        this.resource = new PolarisRuleConfigResource<>(configFileService, namespace, fileGroup, fileName,
                RulePropertyDelegate.of(propertyDelegate), converter::convert);
    }

    @Override
    public String readSource() {
        // Looks the file up again on every call and returns only its text content.
        return configFileService.getConfigFile(namespace, fileGroup, fileName).getContent();
    }

    @Override
    public void close() {
        resource.close();
    }
}
