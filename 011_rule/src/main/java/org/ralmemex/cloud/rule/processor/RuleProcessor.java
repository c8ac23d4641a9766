/*
 * Plugin contract obtained through ServiceLoaderUtils: it supplies rule bean infos and per-format
 * converter factory class names, and receives each built data source.
 */
package org.ralmemex.cloud.rule.processor;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.ralmemex.cloud.config.AbstractDataSource;
import org.ralmemex.cloud.constants.RuleType;
import org.ralmemex.cloud.rule.constants.DataType;

public interface RuleProcessor {

    RuleType getType();

    RuleBeanInfo[] getBeanInfos();

    String getConverterFactoryBeanName(DataType dataType);

    void registerProperty(AbstractDataSource<?> dataSource);

    /**
     * No-op by default; called on the shared mapper before getBeanInfos, once per config
     * processor.
     */
    default void initializeObjectMapper(ObjectMapper objectMapper) {}

}
