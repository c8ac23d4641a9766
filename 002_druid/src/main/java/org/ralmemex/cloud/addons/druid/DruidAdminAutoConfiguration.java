/*
 * Exposes the monitor pages through a MonitorViewServlet and opens their URLs in Spring Security.
 * The servlet registration and the security filter chain both take their paths from
 * getUrlMappings, so the servlet and the permit rules cover the same context path. The
 * MonitorStatService bean is built from the DiscoveryClient and MonitorProperties and handed to
 * the servlet.
 */
package org.ralmemex.cloud.addons.druid;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.ralmemex.cloud.addons.druid.service.MonitorStatService;
import org.ralmemex.cloud.addons.druid.servlet.MonitorViewServlet;
import org.ralmemex.exception.CattleException;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.cloud.client.discovery.DiscoveryClient;
import org.springframework.context.annotation.Bean;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.security.web.util.matcher.AntPathRequestMatcher;
import org.springframework.security.web.util.matcher.OrRequestMatcher;
import org.springframework.security.web.util.matcher.RequestMatcher;

/**
 * 基于 Druid的监控自动配置
 *
 */
@AutoConfiguration
@EnableConfigurationProperties(MonitorProperties.class)
public class DruidAdminAutoConfiguration {
	/**
	 * URI请求路径分隔符
	 */
	private static final String WEB_PATH_SEPARATE = "/";

	/**
	 * 注册MonitorViewServlet
	 *
	 * @return ServletRegistrationBean
	 */
	@Bean
	public ServletRegistrationBean<MonitorViewServlet> statViewServletRegistrationBean(
			MonitorProperties properties,
			MonitorStatService monitorStatService) {
		ServletRegistrationBean<MonitorViewServlet> registrationBean = new ServletRegistrationBean<>();
		// The servlet is constructed here rather than by the container, so it uses the same
		// monitorStatService bean defined below.
		registrationBean.setServlet(new MonitorViewServlet(monitorStatService));
		registrationBean.addUrlMappings(getUrlMappings(properties));
		// Only null is skipped: an empty username or password string is still passed to the
		// servlet as an init parameter.
		if (properties.getLoginUsername() != null) {
			registrationBean.addInitParameter("loginUsername", properties.getLoginUsername());
		}
		if (properties.getLoginPassword() != null) {
			registrationBean.addInitParameter("loginPassword", properties.getLoginPassword());
		}
		return registrationBean;
	}

	private String[] getUrlMappings(MonitorProperties properties) {
		String[] urlMapping = {"/druid/*", "/druid"};
		if (StringUtils.isBlank(properties.getContextPath())) {
			return urlMapping;
		}
		if (properties.getContextPath().startsWith(WEB_PATH_SEPARATE) &&
				!properties.getContextPath().endsWith(WEB_PATH_SEPARATE)) {
			return new String[]{properties.getContextPath() + "/*", properties.getContextPath()};
		} else {
			throw new CattleException("Druid ContextPath必须以'/'开头,不能以'/'结尾");
		}
	}

	/**
	 * HIGHEST_PRECEDENCE puts this chain ahead of the others, but securityMatcher limits it to the
	 * monitor URLs, so all other requests go on to later chains. Matched requests need no
	 * authentication and skip the CSRF token check.
	 */
	@Bean
	@Order(Ordered.HIGHEST_PRECEDENCE)
	public SecurityFilterChain druidSecurityFilterChain(HttpSecurity httpSecurity,
														MonitorProperties properties) throws Exception {
		List<RequestMatcher> requestMatchers = new ArrayList<>();
		String[] urlMappings = getUrlMappings(properties);
		Arrays.stream(urlMappings).forEach(urlMapping -> requestMatchers.add(AntPathRequestMatcher.antMatcher(getRequestUrlPattern(urlMapping))));
		RequestMatcher requestMatcher = new OrRequestMatcher(requestMatchers);
		httpSecurity.securityMatcher(requestMatcher)
				.authorizeHttpRequests(authorize -> authorize.requestMatchers(requestMatcher)
						.permitAll()
						.anyRequest()
						.authenticated())
				.csrf(csrf -> csrf.ignoringRequestMatchers(requestMatcher));

		return httpSecurity.build();
	}

	private String getRequestUrlPattern(String urlPattern) {
		return urlPattern.endsWith("/*") ? urlPattern + "*" : urlPattern;
	}

	/**
	 * 监控数据统计服务
	 *
	 * @param discoveryClient 服务发现客户端
	 * @param monitorProperties druid 监控属性
	 * @return MonitorStatService
	 */
	@Bean
	public MonitorStatService monitorStatService(DiscoveryClient discoveryClient,
												 MonitorProperties monitorProperties) {
		return new MonitorStatService(discoveryClient, monitorProperties);
	}
}
