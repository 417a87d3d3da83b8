/*
 * Wraps the incoming request without overriding anything, so every call passes straight to the
 * wrapped request.
 */
package com.hikvision.ga.common.boot.tracer.provider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Wrapper of the incoming request, built by HikWebTracerLogFilter.
 */
public class HikMutableHttpServletRequest extends HttpServletRequestWrapper {

    public HikMutableHttpServletRequest(HttpServletRequest request) {
        super(request);
    }
}
