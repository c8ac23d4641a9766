package org.ralmemex.cloud.strategy.loadbalancer.weight;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Weighted random pick by walking the items and subtracting their weights from a random offset;
 * items with no positive weight are never picked, and null is returned when no item has one.
 */
public class ArrayWeightRandomProcessor<T> implements WeightRandomProcessor<T> {

	@Override
	public T random(List<Pair<T, Integer>> weightedInstances) {
		// Null and negative weights count as 0, so they neither raise the total nor shift the
		// offset.
		int total = weightedInstances.stream().mapToInt(pair -> positive(pair.getValue())).sum();
		if (total == 0) {
			return null;
		}
		// E.g. weights 3, 0 and 2 give a total of 5. Offsets 0–2 pick the first item and 3–4 the
		// third.
		int offset = ThreadLocalRandom.current().nextInt(total);
		for (Pair<T, Integer> pair : weightedInstances) {
			offset -= positive(pair.getValue());
			if (offset < 0) {
				return pair.getKey();
			}
		}
		return null;
	}

	private static int positive(Integer weight) {
		return weight == null || weight < 0 ? 0 : weight;
	}
}
