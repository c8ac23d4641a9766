/*
 * Rule file extensions that RuleConfigResourceInitializer accepts and maps to a Jackson mapper.
 */
package org.ralmemex.cloud.config.rule;

public class RuleConfigConstants {
    /**
     * json 文件扩展名
     */
    public static final String RULE_FILE_EXT_JSON = ".json";

    /**
     * xml 文件扩展名
     */
    public static final String RULE_FILE_EXT_XML = ".xml";
}
