/*
 * Plugs the three discovery rule types into the rule-processing framework as a builtin processor.
 * getBeanInfos pairs each rule class with its own DiscoveryPropertyDelegate.
 * getConverterFactoryBeanName picks the JSON or XML converter factory for a data type.
 * registerProperty then routes a data source's property to the register, discovery or strategy
 * manager according to the data source's name.
 */
package org.ralmemex.cloud.rule.discovery;

import org.ralmemex.cloud.config.AbstractDataSource;
import org.ralmemex.cloud.constants.RuleType;
import org.ralmemex.cloud.property.RuleProperty;
import org.ralmemex.cloud.rule.constants.DataType;
import org.ralmemex.cloud.rule.discovery.converter.factorybean.JsonDiscoveryConverterFactoryBean;
import org.ralmemex.cloud.rule.discovery.converter.factorybean.XmlDiscoveryConverterFactoryBean;
import org.ralmemex.cloud.rule.discovery.discover.DiscoveryRule;
import org.ralmemex.cloud.rule.discovery.discover.DiscoveryRuleManager;
import org.ralmemex.cloud.rule.discovery.register.RegisterRule;
import org.ralmemex.cloud.rule.discovery.register.RegisterRuleManager;
import org.ralmemex.cloud.rule.discovery.strategy.StrategyRule;
import org.ralmemex.cloud.rule.discovery.strategy.StrategyRuleManager;
import org.ralmemex.cloud.rule.processor.RuleBeanInfo;
import org.ralmemex.cloud.rule.processor.RuleProcessor;
import org.ralmemex.exception.CommonRuntimeException;

public class DiscoveryRuleProcessor implements RuleProcessor {

    /**
     * Data source names are compared case-insensitively against these, so "Discovery" and
     * "DISCOVERY" both route to DiscoveryRuleManager.
     */
    private static final String REGISTER_PROPERTY = "register";
    private static final String DISCOVERY_PROPERTY = "discovery";
    private static final String STRATEGY_PROPERTY = "strategy";

    @Override
    public RuleType getType() {
        return RuleType.Builtin;
    }

    @Override
    public RuleBeanInfo[] getBeanInfos() {
        // A new array with new delegates is built on every call, so each call yields fresh,
        // unshared properties.
        return new RuleBeanInfo[] {
                new RuleBeanInfo(RegisterRule.class, new DiscoveryPropertyDelegate<RegisterRule>(), false),
                new RuleBeanInfo(DiscoveryRule.class, new DiscoveryPropertyDelegate<DiscoveryRule>(), false),
                new RuleBeanInfo(StrategyRule.class, new DiscoveryPropertyDelegate<StrategyRule>(), false)
        };
    }

    @Override
    public String getConverterFactoryBeanName(DataType dataType) {
        if (dataType == DataType.JSON) {
            return JsonDiscoveryConverterFactoryBean.class.getName();
        } else if (dataType == DataType.XML) {
            return XmlDiscoveryConverterFactoryBean.class.getName();
        }

        // Any data type other than JSON or XML ends here; a null dataType fails the two
        // comparisons and then throws NullPointerException at toString.
        throw new CommonRuntimeException("数据类型'" + dataType.toString() + "'没有相应规则转换器工厂Bean名称");
    }

    @Override
    public void registerProperty(AbstractDataSource<?> dataSource) {
        String name = dataSource.getName();
        // The cast relies on the delegate's property being a RuleProperty, as
        // DiscoveryPropertyDelegate's is; a name matching none of the three constants is ignored
        // without error.
        RuleProperty property = (RuleProperty) dataSource.getPropertyDelegate().getProperty();

        if (REGISTER_PROPERTY.equalsIgnoreCase(name)) {
            RegisterRuleManager.register2Property(property);
        } else if (DISCOVERY_PROPERTY.equalsIgnoreCase(name)) {
            DiscoveryRuleManager.register2Property(property);
        } else if (STRATEGY_PROPERTY.equalsIgnoreCase(name)) {
            StrategyRuleManager.register2Property(property);
        }
    }

}
