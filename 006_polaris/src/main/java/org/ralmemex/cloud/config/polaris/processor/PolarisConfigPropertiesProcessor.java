/*
 * Copies PolarisCloudConfigProperties onto the Polaris library's own property beans. needProcess
 * selects only PolarisContextProperties. process then fetches PolarisConfigProperties from the
 * bean factory and writes port, address and namespace into them. Startup fails when neither source
 * supplies an address.
 */
package org.ralmemex.cloud.config.polaris.processor;

import com.tencent.cloud.polaris.config.config.PolarisConfigProperties;
import com.tencent.cloud.polaris.context.config.PolarisContextProperties;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.config.constants.ConfigType;
import org.ralmemex.cloud.config.polaris.PolarisCloudConfigProperties;
import org.ralmemex.cloud.config.processor.ConfigPropertiesProcessor;
import org.ralmemex.cloud.config.properties.BaseCloudConfigProperties;
import org.ralmemex.exception.CattleException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.core.env.Environment;

/**
 * Polaris ConfigPropertiesProcessor
 */
public class PolarisConfigPropertiesProcessor implements ConfigPropertiesProcessor {

    @Override
    public ConfigType getType() {
        return ConfigType.Polaris;
    }

    @Override
    public boolean needProcess(Class<?> targetPropertiesClass) {
        // This is an exact class match, so subclasses of PolarisContextProperties are not
        // processed.
        if (PolarisContextProperties.class == targetPropertiesClass) {
            return true;
        }
        return false;
    }

    @Override
    public Class<? extends BaseCloudConfigProperties> getSourcePropertiesClass() {
        return PolarisCloudConfigProperties.class;
    }

    @Override
    public void process(ConfigurableListableBeanFactory beanFactory, Environment environment, Object targetPropertiesBean, BaseCloudConfigProperties cloudConfigProperties) {
        // The caller must pass an instance of the class returned by getSourcePropertiesClass,
        // otherwise this cast throws ClassCastException.
        PolarisCloudConfigProperties polarisCloudConfigProperties = (PolarisCloudConfigProperties) cloudConfigProperties;
        // Any other target bean passes through unchanged.
        if (targetPropertiesBean instanceof PolarisContextProperties) {
            PolarisContextProperties polarisContextProperties = (PolarisContextProperties) targetPropertiesBean;
            // A PolarisConfigProperties bean must exist, because getBean throws when there is
            // none.
            PolarisConfigProperties polarisConfigProperties = beanFactory.getBean(PolarisConfigProperties.class);
            processPolarisContextProperties(polarisContextProperties, polarisConfigProperties, polarisCloudConfigProperties);
        }
    }

    /**
     * 处理PolarisContextProperties
     */
    private void processPolarisContextProperties(PolarisContextProperties polarisContextProperties, PolarisConfigProperties polarisConfigProperties, PolarisCloudConfigProperties polarisCloudConfigProperties) {
        // 处理配置地址
        polarisConfigProperties.setPort(polarisCloudConfigProperties.getPort());
        // The port is always overwritten, with 8093 when unset. The address check reads
        // PolarisContextProperties but writes PolarisConfigProperties. For example, a blank own
        // address with context address "a" leaves PolarisConfigProperties untouched, while both
        // blank throws CattleException.
        if (StringUtils.isBlank(polarisCloudConfigProperties.getAddress())) {
            if (StringUtils.isBlank(polarisContextProperties.getAddress())) {
                throw new CattleException("Polaris地址没有设置");
            }
        } else {
            polarisConfigProperties.setAddress(polarisCloudConfigProperties.getAddress());
        }
        // 配置命名空间
        polarisContextProperties.setNamespace(polarisCloudConfigProperties.getNamespace());
    }

}
