/*
 * Reads headers, cookies and parameters from the servlet request that Spring's
 * RequestContextHolder binds to the current thread. The request is looked up again on each call,
 * so one instance serves every thread.
 */
package org.ralmemex.cloud.strategy.context;

import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;

import java.util.Collections;
import java.util.Enumeration;

import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;
import org.springframework.web.util.WebUtils;

/**
 * The strategy context of the servlet request bound to the current thread; with no request bound
 * it has no headers, cookies or parameters.
 */
public class ServletRequestStrategyContext extends BaseRequestStrategyContext {

    private static HttpServletRequest getRequest() {
        // Null attributes and non-servlet attributes both fail the instanceof test and give null.
        return RequestContextHolder.getRequestAttributes() instanceof ServletRequestAttributes attributes
                ? attributes.getRequest() : null;
    }

    @Override
    public Enumeration<String> getHeaderNames() {
        HttpServletRequest request = getRequest();
        // Returns an empty enumeration rather than null, so callers can loop over the names
        // without a check.
        return request == null ? Collections.emptyEnumeration() : request.getHeaderNames();
    }

    @Override
    public String getHeader(String headerName) {
        HttpServletRequest request = getRequest();
        // On a thread with no bound request, every lookup yields null rather than failing.
        return request == null ? null : request.getHeader(headerName);
    }

    @Override
    public String getCookie(String cookieName) {
        HttpServletRequest request = getRequest();
        // WebUtils returns the first cookie with exactly that name. A missing request or a missing
        // cookie both give null.
        Cookie cookie = request == null ? null : WebUtils.getCookie(request, cookieName);
        return cookie == null ? null : cookie.getValue();
    }

    @Override
    public String getParameter(String paramName) {
        HttpServletRequest request = getRequest();
        return request == null ? null : request.getParameter(paramName);
    }
}
