/*
 * Answers Druid monitor JSON requests by forwarding them to the /druid stat page of every instance
 * of the monitored services and merging each instance's Content into one success result. SQL list
 * entries get a monitor-wide ID, assigned once per instance and SQL ID. The mapping back to the
 * instance and its original ID is kept, so a later /sql-N.json request can be sent to the instance
 * that owns entry N. The sequence and both maps live as long as the service, and nothing here
 * removes entries.
 */
package org.ralmemex.cloud.addons.druid.service;

import com.alibaba.fastjson2.JSON;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.addons.druid.MonitorProperties;
import org.ralmemex.cloud.addons.druid.model.dto.SqlDetailResult;
import org.ralmemex.cloud.addons.druid.utils.HttpUtils;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.discovery.DiscoveryClient;

/**
 * 监控数据统计服务：向已发现服务实例的 Druid 统计页面请求数据并合并.
 * SQL 列表中的 ID 换成本服务分配的编号，SQL 详情请求据此转到对应实例.
 *
 */
public class MonitorStatService {

	private static final int RESULT_CODE_SUCCESS = 1;

	private static final int RESULT_CODE_ERROR = -1;

	/**
	 * Matches the path alone, e.g. /sql-7.json gives group 7; the query string is cut off before
	 * matching.
	 */
	private static final Pattern SQL_DETAIL = Pattern.compile("^/sql-(\\d+)\\.json$");

	private static final String SQL_LIST = "/sql.json";

	private static final String CONTEXT_PATH = "context-path";

	private final DiscoveryClient discoveryClient;

	private final MonitorProperties monitorProperties;

	private final AtomicInteger sqlIdSequence = new AtomicInteger();

	private final Map<String, Integer> sqlIds = new ConcurrentHashMap<>();

	/**
	 * Reverse of sqlIds: a monitor ID leads to the instance's stat URL and its own SQL ID.
	 */
	private final Map<Integer, SqlLocation> sqlLocations = new ConcurrentHashMap<>();

	public MonitorStatService(DiscoveryClient discoveryClient, MonitorProperties monitorProperties) {
		this.discoveryClient = discoveryClient;
		this.monitorProperties = monitorProperties;
	}

	/**
	 * 处理 Druid 监控页面的 JSON 请求
	 *
	 * @param url 请求路径与参数，如 /sql.json?orderBy=SQL
	 * @return JSON 结果
	 */
	public String service(String url) {
		// Only matching uses the bare path; the full url, query included, is still forwarded
		// below.
		String path = StringUtils.substringBefore(url, "?");
		Matcher sqlDetail = SQL_DETAIL.matcher(path);
		if (sqlDetail.matches()) {
			return sqlDetail(Integer.parseInt(sqlDetail.group(1)));
		}
		List<Object> content = new ArrayList<>();
		for (ServiceInstance instance : getInstances()) {
			// A null result contributes no items for this instance.
			Map<?, ?> result = HttpUtils.get(statUrl(instance) + url, Map.class);
			Object answer = result == null ? null : result.get("Content");
			// a list is gathered item by item, an object (such as basic.json's) as one item
			List<?> items = answer instanceof List<?> list ? list : answer == null ? List.of() : List.of(answer);
			for (Object item : items) {
				// Only /sql.json entries are renumbered; other answers pass through unchanged.
				if (SQL_LIST.equals(path) && item instanceof Map<?, ?> sql) {
					item = withMonitorId(instance, sql);
				}
				content.add(item);
			}
		}
		// With no instances the content is an empty list, still under code 1.
		return result(RESULT_CODE_SUCCESS, content);
	}

	private String sqlDetail(int monitorId) {
		// An ID never handed out by a /sql.json listing finds no location and yields the error
		// result.
		SqlLocation location = sqlLocations.get(monitorId);
		SqlDetailResult detail = location == null ? null
				: HttpUtils.get(location.statUrl() + "/sql-" + location.sqlId() + ".json", SqlDetailResult.class);
		if (detail == null || detail.getContent() == null) {
			return result(RESULT_CODE_ERROR, null);
		}
		// Puts back the monitor ID in place of the instance's own, so the detail matches the ID
		// the list showed.
		detail.getContent().setId(monitorId);
		return JSON.toJSONString(detail);
	}

	/**
	 * Gives the SQL entry the monitor's own ID, one per instance and SQL ID, and remembers where it
	 * came from.
	 */
	private Map<String, Object> withMonitorId(ServiceInstance instance, Map<?, ?> sql) {
		String statUrl = statUrl(instance);
		int sqlId = Integer.parseInt(String.valueOf(sql.get("ID")));
		// computeIfAbsent assigns the ID at most once per key even under concurrent listings, and
		// stores the location before the ID is returned, so a detail request for it can always be
		// routed.
		int monitorId = sqlIds.computeIfAbsent(statUrl + "#" + sqlId, key -> {
			int id = sqlIdSequence.incrementAndGet();
			sqlLocations.put(id, new SqlLocation(statUrl, sqlId));
			return id;
		});
		// Builds a new map with string keys rather than changing the parsed answer.
		Map<String, Object> copy = new LinkedHashMap<>();
		sql.forEach((key, value) -> copy.put(String.valueOf(key), value));
		copy.put("ID", monitorId);
		return copy;
	}

	private List<ServiceInstance> getInstances() {
		// Configured names take precedence; an empty list means every service the discovery client
		// knows.
		List<String> services = monitorProperties.getServices().isEmpty()
				? discoveryClient.getServices() : monitorProperties.getServices();
		List<ServiceInstance> instances = new ArrayList<>();
		services.forEach(service -> instances.addAll(discoveryClient.getInstances(service)));
		return instances;
	}

	private static String statUrl(ServiceInstance instance) {
		String contextPath = instance.getMetadata().getOrDefault(CONTEXT_PATH, "");
		return instance.getUri() + StringUtils.removeEnd(contextPath, "/") + "/druid";
	}

	private static String result(int resultCode, Object content) {
		Map<String, Object> result = new LinkedHashMap<>();
		result.put("ResultCode", resultCode);
		result.put("Content", content);
		return JSON.toJSONString(result);
	}

	private record SqlLocation(String statUrl, int sqlId) {
	}
}
