/*
 * Holds weight rules as four maps. Two are keyed first by service and then by version or region.
 * The other two are keyed directly by version or region. Every map ends in an integer weight. The
 * setters store the given maps without copying.
 */
package org.ralmemex.cloud.strategy.loadbalancer.weight;

import java.util.Map;

import org.apache.commons.collections4.MapUtils;

public class WeightRuleDefine {

	private Map<String, Map<String, Integer>> serviceVersionWeightMap;

	private Map<String, Map<String, Integer>> serviceRegionWeightMap;

	private Map<String, Integer> versionWeightMap;

	private Map<String, Integer> regionWeightMap;

	public Map<String, Map<String, Integer>> getServiceVersionWeightMap() {
		return serviceVersionWeightMap;
	}

	public void setServiceVersionWeightMap(Map<String, Map<String, Integer>> serviceVersionWeightMap) {
		this.serviceVersionWeightMap = serviceVersionWeightMap;
	}

	public Map<String, Map<String, Integer>> getServiceRegionWeightMap() {
		return serviceRegionWeightMap;
	}

	public void setServiceRegionWeightMap(Map<String, Map<String, Integer>> serviceRegionWeightMap) {
		this.serviceRegionWeightMap = serviceRegionWeightMap;
	}

	public Map<String, Integer> getVersionWeightMap() {
		return versionWeightMap;
	}

	public void setVersionWeightMap(Map<String, Integer> versionWeightMap) {
		this.versionWeightMap = versionWeightMap;
	}

	public Map<String, Integer> getRegionWeightMap() {
		return regionWeightMap;
	}

	public void setRegionWeightMap(Map<String, Integer> regionWeightMap) {
		this.regionWeightMap = regionWeightMap;
	}

	/**
	 * Null-safe: a null map and an empty map both count as undefined. The result is false only
	 * when all four maps are null or empty.
	 */
	public boolean hasDefine() {
		return MapUtils.isNotEmpty(serviceVersionWeightMap) || MapUtils.isNotEmpty(serviceRegionWeightMap)
				|| MapUtils.isNotEmpty(versionWeightMap) || MapUtils.isNotEmpty(regionWeightMap);
	}

}
