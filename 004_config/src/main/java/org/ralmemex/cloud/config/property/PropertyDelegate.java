package org.ralmemex.cloud.config.property;

/**
 * 规则属性代理。
 * 当数据源注册时，visitor 将会通过该代理实现来监听到数据源的更新。
 */
public interface PropertyDelegate<T> {
    /**
     * get property for visitor.
     * visitor is target rule property holder.
     * @return property
     */
    Object getProperty();

    /**
     * Receives each newly converted value of type T so the visitor holding the property sees
     * source updates.
     */
    void updateValue(T value);
}
