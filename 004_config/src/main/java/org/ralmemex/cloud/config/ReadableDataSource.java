package org.ralmemex.cloud.config;

import org.ralmemex.cloud.config.property.PropertyDelegate;
import org.ralmemex.exception.CommonException;

/**
 * 可读数据源，需要考虑如何处理数据源连接的初始化和断开
 *
 */
public interface ReadableDataSource<T> {

    /**
     * 加载更新数据源
     * @return 数据源对象
     */
    T loadConfig() throws CommonException;

    /**
     * 从配置源中读取数据
     * @return 数据源
     */
    String readSource() throws CommonException;

    /**
     * 获取参数代理
     * @return 参数代理
     */
    PropertyDelegate<T> getPropertyDelegate();

    /**
     * 关闭数据源连接，释放资源
     */
    void close() throws CommonException;
}
