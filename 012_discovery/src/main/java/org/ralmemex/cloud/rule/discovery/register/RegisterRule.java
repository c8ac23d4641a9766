/*
 * Plain holder for one registration rule, which RegisterRuleManager reads: the target service
 * (blank or null means any service), an optional instance cap, and a white- or blacklist of host
 * prefixes.
 */
package org.ralmemex.cloud.rule.discovery.register;

import java.util.Set;

import org.ralmemex.cloud.rule.discovery.constants.FilterType;

public class RegisterRule {

	private String serviceName;

	private Integer maxCount;

	private FilterType filterType;

	/**
	 * Entries are host prefixes rather than whole addresses, because RegisterRuleManager.checkHost
	 * matches them with startsWith.
	 */
	private Set<String> filterHostList;

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public Integer getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(Integer maxCount) {
		this.maxCount = maxCount;
	}

	public FilterType getFilterType() {
		return filterType;
	}

	public void setFilterType(FilterType filterType) {
		this.filterType = filterType;
	}

	public Set<String> getFilterHostList() {
		return filterHostList;
	}

	public void setFilterHostList(Set<String> filterHostList) {
		this.filterHostList = filterHostList;
	}

}
