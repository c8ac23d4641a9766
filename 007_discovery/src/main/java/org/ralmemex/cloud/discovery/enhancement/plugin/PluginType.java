/*
 * Marker for plugin phases; Client lists the four phases of an outgoing call.
 */
package org.ralmemex.cloud.discovery.enhancement.plugin;

/**
 * 插件类型
 */
public interface PluginType {

    /**
     * 客户端调用阶段：调用前、调用后、异常、最终
     */
    enum Client implements PluginType {
        PRE, POST, EXCEPTION, FINALLY
    }
}
