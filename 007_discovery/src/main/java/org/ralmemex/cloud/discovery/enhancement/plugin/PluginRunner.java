/*
 * Runs the application's Plugin beans for one phase. The list is fetched once, at construction, in
 * Ordered/@Order order. Each run keeps that order and skips plugins of other types.
 */
package org.ralmemex.cloud.discovery.enhancement.plugin;

import java.util.List;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.serviceregistry.Registration;

/**
 * 插件执行器：按顺序执行应用中对应类型的插件
 */
public class PluginRunner {

    private final List<Plugin> plugins;

    private final ObjectProvider<Registration> registration;

    public PluginRunner(ObjectProvider<Plugin> plugins, ObjectProvider<Registration> registration) {
        // Snapshot taken here: plugin beans that appear after construction are not in the list.
        this.plugins = plugins.orderedStream().toList();
        this.registration = registration;
    }

    public void run(PluginType type, PluginContext context) {
        plugins.stream().filter(plugin -> plugin.getType() == type).forEach(plugin -> plugin.run(context));
    }

    /**
     * 本地服务实例(本服务的注册信息)，无注册信息时为null
     */
    public ServiceInstance getLocalServiceInstance() {
        // Registration extends ServiceInstance, so the registration bean itself is returned.
        return registration.getIfAvailable();
    }
}
