/*
 * Turns a named, typed rule data source into a typed configuration object. loadConfig has the
 * subclass read the raw text through readSource, then hands that text to the converter given at
 * construction. The property delegate is only stored and handed out.
 */
package org.ralmemex.cloud.config;

import org.ralmemex.cloud.config.property.PropertyDelegate;
import org.ralmemex.cloud.constants.RuleType;
import org.ralmemex.exception.CommonException;

/**
 * 抽象数据源
 *
 */
public abstract class AbstractDataSource<T> implements ReadableDataSource<T> {

    /**
     * 规则数据源名称
     */
    private final String name;

    /**
     * 规则类型
     */
    private final RuleType type;

    /**
     * 参数代理
     */
    private final PropertyDelegate<T> propertyDelegate;

    /**
     * 转换器
     */
    private final Converter<T> converter;

    public AbstractDataSource(String name, RuleType type, PropertyDelegate<T> propertyDelegate, Converter<T> converter) {
        this.name = name;
        this.type = type;
        this.propertyDelegate = propertyDelegate;
        this.converter = converter;
    }

    public String getName() {
        return name;
    }

    public RuleType getType() {
        return type;
    }

    /**
     * 加载更新数据源
     * @return 数据源对象
     */
    @Override
    public T loadConfig() throws CommonException {
        // Reading is left to the subclass. A CommonException from readSource propagates without
        // being wrapped. The returned string, even null, goes straight to the converter.
        return loadConfig(readSource());
    }

    @Override
    public PropertyDelegate<T> getPropertyDelegate() {
        return propertyDelegate;
    }

    protected Converter<T> getConverter() {
        return converter;
    }

    private T loadConfig(String config) {
        return converter.convert(config);
    }
}
