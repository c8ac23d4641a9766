/*
 * Lets Spring create a PolarisRuleConfigResource for one file from the injected ConfigFileService,
 * namespace, group and name. The rule delegate and the converter come from the base factory bean's
 * getters. The resource is built once in afterPropertiesSet, getObject returns it, and destroy
 * closes it.
 */
package org.ralmemex.cloud.config.polaris.resource;

import com.tencent.polaris.configuration.api.core.ConfigFileService;

import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResource;
import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResourceFactoryBean;

/**
 * Builds one PolarisRuleConfigResource from the injected properties and closes it when the bean is
 * destroyed.
 */
public class PolarisRuleConfigResourceFactoryBean<T> extends BaseRuleConfigResourceFactoryBean<T, BaseRuleConfigResource<T>> {

    private ConfigFileService configFileService;
    private String namespace;
    private String fileGroup;
    private String fileName;
    /**
     * Null until afterPropertiesSet runs.
     */
    private PolarisRuleConfigResource<T> polarisRuleConfigResource;

    public ConfigFileService getConfigFileService() {
        return configFileService;
    }

    public void setConfigFileService(ConfigFileService configFileService) {
        this.configFileService = configFileService;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getFileGroup() {
        return fileGroup;
    }

    public void setFileGroup(String fileGroup) {
        this.fileGroup = fileGroup;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public Class<?> getObjectType() {
        // Reports the concrete Polaris class, while getObject is typed as the base resource. This
        // lets lookups by either type match.
        return PolarisRuleConfigResource.class;
    }

    @Override
    public BaseRuleConfigResource<T> getObject() {
        return polarisRuleConfigResource;
    }

    @Override
    public void afterPropertiesSet() {
        // Runs after every setter, so all four file coordinates and the base class's delegate and
        // converter are set by now.
        polarisRuleConfigResource = new PolarisRuleConfigResource<>(configFileService, namespace, fileGroup, fileName,
                getRulePropertyDelegate(), getRuleConverter());
    }

    @Override
    public void destroy() {
        // Only closes a resource that was actually built.
        if (polarisRuleConfigResource != null) {
            polarisRuleConfigResource.close();
        }
    }
}
