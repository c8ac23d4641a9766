/*
 * Creates its own DynamicRuleProperty and forwards each updateValue call to it. getProperty
 * returns that same object, which DiscoveryRuleProcessor.registerProperty casts to RuleProperty
 * and hands to a rule manager.
 */
package org.ralmemex.cloud.rule.discovery;

import org.ralmemex.cloud.config.property.PropertyDelegate;
import org.ralmemex.cloud.property.DynamicRuleProperty;
import org.ralmemex.cloud.property.RuleProperty;

public class DiscoveryPropertyDelegate<T> implements PropertyDelegate<T> {

    private final RuleProperty<T> property;

    public DiscoveryPropertyDelegate() {
        this.property = new DynamicRuleProperty<>();
    }

    @Override
    public Object getProperty() {
        return property;
    }

    @Override
    public void updateValue(T newValue) {
        property.updateValue(newValue);
    }

}
