package org.ralmemex.cloud.strategy.loadbalancer.weight;

import java.util.List;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Weighted random pick over a map of cumulative weights; items with no positive weight are never
 * picked, and null is returned when no item has one.
 */
public class MapWeightRandomProcessor<T> implements WeightRandomProcessor<T> {

	@Override
	public T random(List<Pair<T, Integer>> weightedInstances) {
		NavigableMap<Integer, T> cumulative = new TreeMap<>();
		int total = 0;
		for (Pair<T, Integer> pair : weightedInstances) {
			if (pair.getValue() != null && pair.getValue() > 0) {
				total += pair.getValue();
				cumulative.put(total, pair.getKey());
			}
		}
		// nextInt(total) draws 0..total-1, and higherEntry takes the first cumulative bound above
		// the draw. Weights 90 and 10 give bounds 90 and 100: draws 0-89 pick the first item,
		// 90-99 the second.
		return total == 0 ? null : cumulative.higherEntry(ThreadLocalRandom.current().nextInt(total)).getValue();
	}
}
