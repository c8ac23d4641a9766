/*
 * JSON variant of DiscoveryConverter; it adds no behaviour and passes its mapper and rule class
 * straight through.
 */
package org.ralmemex.cloud.rule.discovery.converter;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonDiscoveryConverter<T> extends DiscoveryConverter<T> {

    public JsonDiscoveryConverter(ObjectMapper objectMapper, Class<T> ruleClass) {
        super(objectMapper, ruleClass);
    }

}
