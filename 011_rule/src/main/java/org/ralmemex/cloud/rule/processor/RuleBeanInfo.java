/*
 * Describes one rule class that a RuleProcessor exposes. It holds the bean-name stem, the class
 * the converter deserializes into, the delegate handed to the data source, and whether the
 * data-source key includes the application name.
 */
package org.ralmemex.cloud.rule.processor;

import org.apache.commons.lang3.ClassUtils;
import org.ralmemex.cloud.config.property.PropertyDelegate;

public class RuleBeanInfo {

    private String name;
    private Class<?> clazz;
    private PropertyDelegate<?> propertyDelegate;
    /**
     * When true, '-' plus the lower-cased application name goes into the key, e.g.
     * "flow-flow-app.json" instead of "flow-flow.json".
     */
    private boolean useApplicationName;

    public RuleBeanInfo(Class<?> clazz, PropertyDelegate<?> propertyDelegate) {
        this(clazz, propertyDelegate, true);
    }

    /**
     * The name defaults to the class's simple name, whose trailing "Rule" the processor later
     * strips.
     */
    public RuleBeanInfo(Class<?> clazz, PropertyDelegate<?> propertyDelegate, boolean useApplicationName) {
        this(ClassUtils.getSimpleName(clazz), clazz, propertyDelegate, useApplicationName);
    }

    public RuleBeanInfo(String name, Class<?> clazz, PropertyDelegate<?> propertyDelegate) {
        this(name, clazz, propertyDelegate, true);
    }

    public RuleBeanInfo(String name, Class<?> clazz, PropertyDelegate<?> propertyDelegate, boolean useApplicationName) {
        this.name = name;
        this.clazz = clazz;
        this.propertyDelegate = propertyDelegate;
        this.useApplicationName = useApplicationName;
    }

    public String getName() {
        return name;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public PropertyDelegate<?> getPropertyDelegate() {
        return propertyDelegate;
    }

    public boolean isUseApplicationName() {
        return useApplicationName;
    }

}
