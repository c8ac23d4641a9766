/*
 * Serves Druid's page resources and login through ResourceServlet while routing its JSON requests
 * to MonitorStatService, so the page shows the merged statistics of remote instances.
 */
package org.ralmemex.cloud.addons.druid.servlet;

import com.alibaba.druid.support.jakarta.ResourceServlet;

import org.ralmemex.cloud.addons.druid.service.MonitorStatService;

/**
 * Druid 监控页面：页面与登录沿用 Druid 的 ResourceServlet，JSON 请求交给监控数据统计服务
 *
 */
public class MonitorViewServlet extends ResourceServlet {

	private final MonitorStatService monitorStatService;

	public MonitorViewServlet(MonitorStatService monitorStatService) {
		// Druid's bundled resource directory for the page files.
		super("support/http/resources");
		this.monitorStatService = monitorStatService;
	}

	@Override
	protected String process(String url) {
		return monitorStatService.service(url);
	}
}
