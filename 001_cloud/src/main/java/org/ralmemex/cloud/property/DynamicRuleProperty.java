/*
 * Holds one value and pushes it to registered listeners. A listener added while a value exists
 * gets it at once through configLoad. Each later change to a different value reaches every
 * listener through configUpdate.
 */
package org.ralmemex.cloud.property;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 动态规则属性.
 * 新增监听器时若已有值则触发 configLoad，值变化时通知所有监听器 configUpdate.
 *
 * @param <T> 配置参数类型
 */
public class DynamicRuleProperty<T> implements RuleProperty<T> {

    /**
     * Copy-on-write, so updateValue can iterate while listeners are added or removed; adding the
     * same listener twice keeps it once.
     */
    private final Set<PropertyListener<T>> listeners = new CopyOnWriteArraySet<>();

    private volatile T value;

    @Override
    public void addListener(PropertyListener<T> listener) {
        listeners.add(listener);
        T current = value;
        if (current != null) {
            listener.configLoad(current);
        }
    }

    @Override
    public void removeListener(PropertyListener<T> listener) {
        listeners.remove(listener);
    }

    @Override
    public synchronized boolean updateValue(T newValue) {
        // An equal value, including null replacing null, returns false and notifies nobody.
        if (Objects.equals(value, newValue)) {
            return false;
        }
        // The value is stored before notifying, so a listener added during the notification loads
        // the new value.
        value = newValue;
        listeners.forEach(listener -> listener.configUpdate(newValue));
        return true;
    }
}
