/*
 * Contract for turning rule resource text into a rule object of type T.
 */
package org.ralmemex.cloud.config.rule.processor;

public interface RuleConverter<T> {

    T convert(String content);
}
