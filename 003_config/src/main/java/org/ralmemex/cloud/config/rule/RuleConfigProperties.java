/*
 * Binds cattle.cloud.config.rule.*; fileExtension defaults to .json, and setting it to .xml
 * selects the XML mapper instead.
 */
package org.ralmemex.cloud.config.rule;

import org.springframework.boot.context.properties.ConfigurationProperties;

@ConfigurationProperties("cattle.cloud.config.rule")
public class RuleConfigProperties {

    /**
     * 规则文件类型
     */
    private String fileExtension = RuleConfigConstants.RULE_FILE_EXT_JSON;

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }
}
