package org.ralmemex.cloud.strategy.utils;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.exception.CommonRuntimeException;

/**
 * 策略值解析工具
 */
public final class StrategyUtils {

    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    private StrategyUtils() {
    }

    /**
     * A strategy value is either one value for every service, or a JSON object from service id to
     * the value for that service, e.g. {"orders":"1.0","payments":"1.1;1.2"}.
     *
     * @return the value for the service, or null when the map has none
     */
    public static String getServiceMapValue(String value, String serviceId) {
        // Blank values, and values not starting with '{', apply unchanged to every service, e.g.
        // "1.0;1.1".
        if (StringUtils.isBlank(value) || !value.trim().startsWith("{")) {
            return value;
        }
        try {
            Map<String, String> serviceMap = OBJECT_MAPPER.readValue(value, new TypeReference<Map<String, String>>() {});
            // A map that does not name the service gives null, not the whole value.
            return serviceMap.get(serviceId);
        } catch (JsonProcessingException e) {
            // Text starting with '{' that is not a flat string map fails here rather than being
            // used as a plain value.
            throw new CommonRuntimeException("Invalid service map '" + value + "'", e);
        }
    }

    /**
     * Reads a weight map written as key:weight,key:weight, e.g. 1.0:90,1.1:10.
     */
    public static Map<String, Integer> getWeightMap(String value) {
        Map<String, Integer> weightMap = new LinkedHashMap<>();
        if (StringUtils.isBlank(value)) {
            return weightMap;
        }
        for (String entry : StringUtils.split(value, ',')) {
            // Splitting at the last ':' lets keys contain ':'. "a:b:10" gives key "a:b" and weight
            // 10.
            String key = StringUtils.substringBeforeLast(entry, ":").trim();
            String weight = StringUtils.substringAfterLast(entry, ":").trim();
            // An entry without ':' keeps its whole text as key with an empty weight, so it is
            // rejected here.
            if (key.isEmpty() || weight.isEmpty()) {
                throw new CommonRuntimeException("Invalid weight '" + entry + "' in '" + value + "'");
            }
            // A non-numeric weight throws NumberFormatException. A repeated key keeps its first
            // position and its last weight.
            weightMap.put(key, Integer.valueOf(weight));
        }
        return weightMap;
    }
}
