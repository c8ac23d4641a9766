/*
 * An ordered hook that runs in the client call phase its type names.
 */
package org.ralmemex.cloud.discovery.enhancement.plugin;

import org.springframework.core.Ordered;

/**
 * 应用实现的插件(Bean)，在其类型对应的阶段按顺序执行
 */
public interface Plugin extends Ordered {

    PluginType getType();

    void run(PluginContext context);
}
