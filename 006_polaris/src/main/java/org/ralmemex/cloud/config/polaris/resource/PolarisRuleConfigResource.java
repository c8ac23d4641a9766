/*
 * Keeps a rule value in sync with a Polaris config file. The constructor resolves the file by
 * namespace, group and name and feeds any existing content to the base class's updateValue. It
 * then registers a listener that feeds each later change the same way, and close detaches that
 * listener.
 */
package org.ralmemex.cloud.config.polaris.resource;

import com.tencent.polaris.configuration.api.core.ChangeType;
import com.tencent.polaris.configuration.api.core.ConfigFile;
import com.tencent.polaris.configuration.api.core.ConfigFileChangeEvent;
import com.tencent.polaris.configuration.api.core.ConfigFileChangeListener;
import com.tencent.polaris.configuration.api.core.ConfigFileService;

import org.ralmemex.cloud.config.rule.processor.RuleConverter;
import org.ralmemex.cloud.config.rule.property.RulePropertyDelegate;
import org.ralmemex.cloud.config.rule.resource.BaseRuleConfigResource;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PolarisRuleConfigResource<T> extends BaseRuleConfigResource<T> {

    private static final Logger logger = LoggerFactory.getLogger(PolarisRuleConfigResource.class);

    /** 配置文件 */
    private final ConfigFile configFile;
    /** 配置文件监听器 */
    private final ConfigFileChangeListener configFileChangeListener;
    /** 命名空间 */
    private final String namespace;
    /** 配置分组 */
    private final String fileGroup;
    /** 配置文件名 */
    private final String fileName;

    /**
     * 构造函数
     */
    public PolarisRuleConfigResource(ConfigFileService configFileService,
                                     String namespace, String fileGroup, String fileName,
                                     RulePropertyDelegate<T, ?> rulePropertyDelegate, RuleConverter<T> ruleConverter) {
        super(rulePropertyDelegate, ruleConverter);
        this.namespace = namespace;
        this.fileGroup = fileGroup;
        this.fileName = fileName;
        // The listener is held in a field so close can remove the same instance that was
        // registered.
        this.configFileChangeListener = new ConfigFileChangeListener() {
            @Override
            public void onChange(ConfigFileChangeEvent event) {
                // Events marked NOT_CHANGED are ignored, and every other change type forwards the
                // event's new value.
                if (event.getChangeType() != ChangeType.NOT_CHANGED) {
                    updateValue(event.getNewValue());
                }
            }
        };
        this.configFile = configFileService.getConfigFile(namespace, fileGroup, fileName);
        // A file without content leaves the value untouched until the first change event arrives.
        if (configFile.hasContent()) {
            updateValue(configFile.getContent());
        }
        // The listener is added after the initial load, so the first value comes from getContent
        // and later values come from events.
        configFile.addChangeListener(configFileChangeListener);

        logger.debug("建立Polaris规则配置资源(命名空间:{},配置分组:{},文件:{})", namespace, fileGroup, fileName);
    }

    @Override
    public void close() {
        if (this.configFile != null) {
            // After removal this resource receives no further change events.
            this.configFile.removeChangeListener(this.configFileChangeListener);
        }
        logger.debug("关闭Polaris规则配置资源(命名空间:{},配置分组:{},文件:{})", namespace, fileGroup, fileName);
    }
}
