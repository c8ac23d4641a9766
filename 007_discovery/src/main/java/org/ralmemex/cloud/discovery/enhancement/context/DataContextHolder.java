/*
 * Each thread gets its own holder the first time get() is called on it. Data put there is visible
 * only to code running on the same thread.
 */
package org.ralmemex.cloud.discovery.enhancement.context;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.BeanFactory;

/**
 * 当前调用的数据(按线程保存)：负载均衡转换器写入选中的实例，客户端拦截器读取并取走
 */
public final class DataContextHolder {

    private static final ThreadLocal<DataContextHolder> CURRENT = ThreadLocal.withInitial(DataContextHolder::new);

    /**
     * A plain HashMap is enough because each instance is reached only through its thread's
     * ThreadLocal.
     */
    private final Map<String, Object> loadbalancerDataMap = new HashMap<>();

    private DataContextHolder() {
    }

    public static DataContextHolder get() {
        return CURRENT.get();
    }

    /**
     * The data is kept per thread, so the bean factory is not needed to find it.
     */
    public static DataContextHolder get(BeanFactory beanFactory) {
        // The bean factory argument is ignored, and the result is the same as get().
        return get();
    }

    public Map<String, Object> getLoadbalancerDataMap() {
        return loadbalancerDataMap;
    }

    public void setLoadbalancerData(String key, Object value) {
        // A second put with the same key replaces the earlier value.
        loadbalancerDataMap.put(key, value);
    }
}
