/*
 * Binds cattle.cloud.rule.type, the data type in which rules are read. It is JSON unless
 * configured otherwise.
 */
package org.ralmemex.cloud.rule.configure;

import org.ralmemex.cloud.rule.constants.DataType;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 规则数据源配置
 */
@ConfigurationProperties("cattle.cloud.rule")
public class RuleProperties {

    /**
     * 规则数据类型，默认 JSON
     */
    private DataType type = DataType.JSON;

    public DataType getType() {
        return type;
    }

    public void setType(DataType type) {
        this.type = type;
    }
}
