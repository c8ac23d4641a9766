/*
 * Selects whether DiscoveryRuleManager.processHost keeps only matching hosts or removes them.
 */
package org.ralmemex.cloud.rule.discovery.constants;

public enum FilterType {
    WhiteList,
    BlackList,
    ;

}
