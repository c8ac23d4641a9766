/*
 * Two kinds of weighted random input: map-based or array-based.
 */
package org.ralmemex.cloud.strategy.constants;

public enum WeightRandomType {
    /**
     * Map权重
     */
    MapWeightRandom,
    /**
     * 数组权重
     */
    ArrayWeightRandom

}
