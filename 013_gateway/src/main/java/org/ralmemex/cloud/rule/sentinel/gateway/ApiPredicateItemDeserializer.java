/*
 * Jackson deserializer for Sentinel's abstract ApiPredicateItem. Callers register field-to-class
 * pairs before use. Each JSON object is then read as a tree and bound to the class of the earliest
 * registered field it contains.
 */
package org.ralmemex.cloud.rule.sentinel.gateway;

import com.alibaba.csp.sentinel.adapter.gateway.common.api.ApiPredicateItem;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Reads an ApiPredicateItem as the class registered for the first of its fields that is present.
 */
public class ApiPredicateItemDeserializer extends StdDeserializer<ApiPredicateItem> {

	/**
	 * Linked so that registration order decides which class wins when an object holds several
	 * registered fields. Re-registering a field keeps its first position but takes the newer
	 * class.
	 */
	private final Map<String, Class<? extends ApiPredicateItem>> itemClasses = new LinkedHashMap<>();

	public ApiPredicateItemDeserializer() {
		super(ApiPredicateItem.class);
	}

	public void registerApiPredicateItem(String field, Class<? extends ApiPredicateItem> itemClass) {
		itemClasses.put(field, itemClass);
	}

	@Override
	public ApiPredicateItem deserialize(JsonParser parser, DeserializationContext context) throws IOException {
		JsonNode node = parser.readValueAsTree();
		for (Map.Entry<String, Class<? extends ApiPredicateItem>> entry : itemClasses.entrySet()) {
			if (node.has(entry.getKey())) {
				// The codec binds the same tree again, now to the concrete class. For example, if
				// "items" was registered before "pattern", then {"items": [...], "pattern": "x"}
				// binds to the items class.
				return parser.getCodec().treeToValue(node, entry.getValue());
			}
		}
		// Reached when no registered field is present, or when none are registered. Jackson
		// reports an input mismatch naming the known fields, which aborts reading with an
		// exception.
		return context.reportInputMismatch(ApiPredicateItem.class, "no ApiPredicateItem type for fields %s", itemClasses.keySet());
	}

}
