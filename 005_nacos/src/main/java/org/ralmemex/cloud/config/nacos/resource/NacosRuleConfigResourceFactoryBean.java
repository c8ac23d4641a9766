/*
 * A Spring FactoryBean that builds one NacosRuleConfigResource from values set through its
 * setters, hands it out as the bean, and closes it when the container destroys the bean.
 */
package org.ralmemex.cloud.config.nacos.resource;

import com.alibaba.cloud.nacos.NacosConfigManager;

import java.util.concurrent.ThreadFactory;

import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResource;
import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResourceFactoryBean;

public class NacosRuleConfigResourceFactoryBean<T> extends BaseRuleConfigResourceFactoryBean<T, BaseRuleConfigResource<T>> {

    private ThreadFactory threadFactory;
    private NacosConfigManager nacosConfigManager;
    private String groupId;
    private String dataId;
    private NacosRuleConfigResource<T> nacosRuleConfigResource;
    private long readTimeout;

    public ThreadFactory getThreadFactory() {
        return threadFactory;
    }

    public void setThreadFactory(ThreadFactory threadFactory) {
        this.threadFactory = threadFactory;
    }

    public NacosConfigManager getNacosConfigManager() {
        return nacosConfigManager;
    }

    public void setNacosConfigManager(NacosConfigManager nacosConfigManager) {
        this.nacosConfigManager = nacosConfigManager;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getDataId() {
        return dataId;
    }

    public void setDataId(String dataId) {
        this.dataId = dataId;
    }

    public long getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(long readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public Class<?> getObjectType() {
        return NacosRuleConfigResource.class;
    }

    /**
     * Returns null until afterPropertiesSet has run, and the same instance on every call after
     * that.
     */
    @Override
    public BaseRuleConfigResource<T> getObject() throws Exception {
        return nacosRuleConfigResource;
    }

    /**
     * Runs after all setters, because the resource constructor needs groupId, dataId, the manager
     * and the thread factory together. That constructor performs the first Nacos read and the
     * listener registration right here, and throws CattleException for a blank groupId or dataId.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        nacosRuleConfigResource = new NacosRuleConfigResource<>(nacosConfigManager, threadFactory,
                groupId, dataId, readTimeout, getRulePropertyDelegate(), getRuleConverter());
    }

    @Override
    public void destroy() throws Exception {
        // This is null when afterPropertiesSet never ran or failed, leaving nothing to close.
        if (nacosRuleConfigResource != null) {
            nacosRuleConfigResource.close();
        }
    }

}
