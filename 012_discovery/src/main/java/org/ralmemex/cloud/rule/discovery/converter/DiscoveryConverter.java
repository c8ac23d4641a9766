/*
 * Turns text holding an array of rule objects into a set of rules of one class, using whichever
 * ObjectMapper it is given, so the same code serves both JSON and XML. convert first reads the
 * array as generic maps, then writes each map back out and lets convertRule read it again as
 * ruleClass. Blank input yields an empty set.
 */
package org.ralmemex.cloud.rule.discovery.converter;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.config.Converter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DiscoveryConverter<T> implements Converter<Collection<T>> {
    private static final Logger logger = LoggerFactory.getLogger(DiscoveryConverter.class);

    private final ObjectMapper objectMapper;
    private final Class<T> ruleClass;

    public DiscoveryConverter(ObjectMapper objectMapper, Class<T> ruleClass) {
        this.objectMapper = objectMapper;
        this.ruleClass = ruleClass;
    }

    @Override
    public Collection<T> convert(String source) {
        // A HashSet keeps rules that are equal under the rule class's equals/hashCode only once
        // and keeps no order.
        Collection<T> ruleCollection = new HashSet<>();

        if (StringUtils.isBlank(source)) {
            logger.info("converter can not convert rules because source is empty");
            return ruleCollection;
        }

        try {
            // The input must be a top-level array of objects; anything else fails here and goes to
            // the outer catch.
            List<Map<String, Object>> sourceArray = objectMapper.readValue(source, new TypeReference<List<Map<String, Object>>>() {});

            // Each element is re-serialized and then bound to the rule class
            sourceArray.forEach(obj -> {
                try {
                    String item = objectMapper.writeValueAsString(obj);

                    // A null array element is written as "null", which reads back as null and is
                    // skipped here.
                    Optional.ofNullable(convertRule(item)).ifPresent(convertRule -> {
                        ruleCollection.add(convertRule);
                    });
                } catch (IOException e) {
                    logger.error("sentinel rule convert error: " + e.getMessage(), e);
                    // The checked IOException cannot leave the lambda, so it becomes an
                    // IllegalArgumentException, which the outer catch rethrows unchanged.
                    throw new IllegalArgumentException("sentinel rule convert error: " + e.getMessage(), e);
                }
            });

            return ruleCollection;
        } catch (Exception e) {
            // Runtime exceptions pass through as they are; checked ones from readValue are
            // wrapped.
            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
            throw new RuntimeException("convert error: " + e.getMessage(), e);
        }
    }

    private T convertRule(String ruleStr) throws JsonMappingException, JsonProcessingException {
        return objectMapper.readValue(ruleStr, ruleClass);
    }

}
