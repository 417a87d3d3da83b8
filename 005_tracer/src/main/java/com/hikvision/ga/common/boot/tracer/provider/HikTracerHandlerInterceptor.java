/*
 * Spring MVC interceptor that writes a trace start log before a controller method runs and a trace
 * end log once the request completes. preHandle skips a request when its path matches the skip
 * pattern, when the handler is not a HandlerMethod, or when the method or its declaring class
 * carries IgnoreTracer. Otherwise it logs the start with the method name, copies the MDC
 * "trace_id" value into a "traceId" response header, and marks the request with an attribute.
 * afterCompletion logs the end only when that mark is present, so each end log pairs with a start
 * log on the same request.
 */
package com.hikvision.ga.common.boot.tracer.provider;

import com.hikvision.ga.common.boot.tracer.annotation.IgnoreTracer;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.MDC;
import org.springframework.core.annotation.Order;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;
import org.springframework.web.servlet.handler.HandlerInterceptorAdapter;
import org.springframework.web.util.UrlPathHelper;

/**
 * 一个基于业务编写的log trace拦截器
 *
 */
@Order(999)
public class HikTracerHandlerInterceptor extends HandlerInterceptorAdapter {

    private static final HikGaLogger LOGGER = HikGaLoggerFactory.getLogger(HikTracerHandlerInterceptor.class);
    private final UrlPathHelper urlPathHelper = new UrlPathHelper();

    /**
     * Tested against the path within the application using matches(), so the whole path must fit
     * the pattern.
     */
    private Pattern skipSleuthTraceUrl;

    public HikTracerHandlerInterceptor(Pattern skipSleuthTraceUrl){
        this.skipSleuthTraceUrl = skipSleuthTraceUrl;
    }

    /**
     * Request attribute key shared by preHandle and afterCompletion; only its presence is checked,
     * not its value.
     */
    private final String traceStartAttr = "START_TRACE";

    /**
     * 请求处理前置方法
     * 如果端点上配置@IgnoreTracer则不记录日志
     * 记录trace_id到响应头
     * 记录开始的标志traceStartAttr到request Attr
     *
     * 如果url符合skipSleuthTraceUrl的要求，则不进行trace的打印
     *
     * @param request 请求
     * @param response 响应
     * @param handler 处理方法
     * @return 是否继续运行
     * @throws Exception 抛出异常
     */
    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        String uri = urlPathHelper.getPathWithinApplication(request);
        // A full match is required: a pattern "/health" skips "/health" but not "/health/check".
        boolean skipSleuth = skipSleuthTraceUrl.matcher(uri).matches();
        if (!skipSleuth && handler instanceof HandlerMethod) {
            String methodName = ((HandlerMethod) handler).getMethod().getName();
            boolean methodHasIgnoreAnnotation = ((HandlerMethod) handler).getMethod().isAnnotationPresent(IgnoreTracer.class);
            boolean classHasIgnoreAnnotation = ((HandlerMethod) handler).getMethod().getDeclaringClass().isAnnotationPresent(IgnoreTracer.class);
            // Either annotation alone is enough to suppress tracing for the endpoint.
            if (!methodHasIgnoreAnnotation && !classHasIgnoreAnnotation){
                //打印开始的trace日志
                HikTracerSlf4jLog.traceStart(methodName);
                // The header value is whatever the MDC holds under "trace_id" after traceStart has
                // run.
                response.addHeader("traceId", MDC.get("trace_id"));
                request.setAttribute(traceStartAttr, true);
            }
        }

        // Always true, so tracing never stops a request from reaching its handler.
        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
               ModelAndView modelAndView) throws Exception {
        super.postHandle(request, response, handler, modelAndView);
    }

    /**
     * 请求完结运行的方法
     * 如果在preHandle方法中，有request中有开始的标志traceStartAttr则证明是需要记录的，执行请求结束
     * @param request 请求
     * @param response 响应
     * @param handler 处理方法
     * @param ex 异常类
     * @throws Exception 抛出异常
     */
    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex)
            throws Exception {
        // Skipped or ignored requests never got the attribute, so they produce no unmatched end
        // log.
        if (request.getAttribute(traceStartAttr) != null){
            HikTracerSlf4jLog.traceEnd();
        }
        super.afterCompletion(request, response, handler, ex);
    }
}
