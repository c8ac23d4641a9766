package org.ralmemex.cloud.property;

/**
 * 属性监听器.<br/>
 * 有时候我们需要了解配置参数的变化，那么我们可以实现这个接口，监听配置参数的变化，然后处理业务逻辑。
 * 具体实现类需自行定义接收泛型参数.<br/>
 * 方法说明：<br/>
 * ConfigLoad: 配置参数首次加载时触发.<br/>
 * ConfigUpdate: 配置参数更新时触发.<br/>
 *
 * @param <T> 属性参数类型
 */
public interface PropertyListener<T> {

    /**
     * 配置参数更新时触发
     *
     * @param t 配置参数
     */
    void configUpdate(T t);

    /**
     * 配置参数首次加载时触发
     *
     * @param t 配置参数
     */
    void configLoad(T t);

}
