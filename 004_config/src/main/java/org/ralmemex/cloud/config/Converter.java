package org.ralmemex.cloud.config;

/**
 * 配置类型转换器
 *
 */
public interface Converter<T> {

    /**
     * 将源数据(Source)转换为目标数据(Target)
     * @param source 源数据
     * @return 目标数据
     */
    T convert(String source);
}
