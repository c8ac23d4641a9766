package org.ralmemex.cloud.property;

/**
 * 属性规则接口.
 * 实现本类的目的是注册监听器。
 *
 * @param <T> 配置参数类型
 */
public interface RuleProperty<T> {

    /**
     * 添加监听器
     *
     * @param listener 监听器
     */
    void addListener(PropertyListener<T> listener);

    /**
     * 移除监听器
     *
     * @param listener 监听器
     */
    void removeListener(PropertyListener<T> listener);

    /**
     * 更新配置属性值
     *
     * @param t 配置参数
     * @return 是否更新成功
     */
    boolean updateValue(T t);

}
