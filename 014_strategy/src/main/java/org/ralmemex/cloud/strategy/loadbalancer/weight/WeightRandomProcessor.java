/*
 * Picks one item from a list of items paired with integer weights.
 */
package org.ralmemex.cloud.strategy.loadbalancer.weight;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;

public interface WeightRandomProcessor<T> {
	T random(List<Pair<T, Integer>> weightedInstances);
}
