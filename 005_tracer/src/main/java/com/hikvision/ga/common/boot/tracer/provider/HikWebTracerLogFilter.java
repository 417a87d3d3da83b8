/*
 * Servlet filter that logs server-side receive and send trace events for requests carrying both
 * "trace_id" and "span_id" headers. A request whose path matches the skip pattern, or that lacks
 * either header, passes through with no trace logging. A traced request is logged as received, run
 * through the chain with its response wrapped in HikTraceHttpServletResponse, has both ids set
 * back as response headers, and is logged as succeeded or failed. The failure details come either
 * from HikTraceHolder's error data or from the thrown exception, and in both cases are also
 * written to "code" and "notation" response headers.
 */
package com.hikvision.ga.common.boot.tracer.provider;

import com.hikvision.ga.common.BusinessException;
import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.holder.HikTraceHolder;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.util.StringUtils;
import org.springframework.web.filter.GenericFilterBean;
import org.springframework.web.util.NestedServletException;
import org.springframework.web.util.UrlPathHelper;

@Order(HikWebTracerLogFilter.ORDER)
public class HikWebTracerLogFilter extends GenericFilterBean {

    private static final HikGaLogger LOGGER = HikGaLoggerFactory.getLogger(HikWebTracerLogFilter.class);

    /**
     * HIGHEST_PRECEDENCE places this filter ahead of other ordered filters, so the receive log
     * comes before their work.
     */
    public final static int ORDER = Ordered.HIGHEST_PRECEDENCE;
    private Pattern skipSleuthTraceUrl;
    private final UrlPathHelper urlPathHelper = new UrlPathHelper();

    public HikWebTracerLogFilter(Pattern skipSleuthTraceUrl){
        this.skipSleuthTraceUrl = skipSleuthTraceUrl;
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
        HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;
        new HikMutableHttpServletRequest(httpServletRequest);
        String uri = urlPathHelper.getPathWithinApplication(httpServletRequest);
        boolean skipSleuth = skipSleuthTraceUrl.matcher(uri).matches();
        if (!skipSleuth) {
            // 从header获取到ID进行trace的传输
            String hikTraceId = httpServletRequest.getHeader("trace_id");
            String hikSpanId = httpServletRequest.getHeader("span_id");
            // 如果ID其中一个为空，则不进行传输
            if (StringUtils.isEmpty(hikSpanId) || StringUtils.isEmpty(hikTraceId)) {
                chain.doFilter(httpServletRequest, httpServletResponse);
                return;
            }
            // 记录日志，当前业务方法服务端被调用
            HikTracerSlf4jLog.serverReceived(urlPathHelper.getRequestUri(httpServletRequest), hikTraceId, hikSpanId);

            // Catching Throwable also covers errors; every path through the catch handler
            // rethrows, so failures still reach the container.
            try {
                // 通过 HikTraceHttpServletResponse 再封一层传给Controller层
                chain.doFilter(httpServletRequest, new HikTraceHttpServletResponse(httpServletResponse));
                // 设置回响应头，返回上游
                httpServletResponse.setHeader("trace_id", hikTraceId);
                httpServletResponse.setHeader("span_id", hikSpanId);
                requestEndLog(httpServletResponse);
            } catch (Throwable e) {
                throwExceptionRequestEndLog(e, httpServletResponse);
            }
        } else {
            chain.doFilter(httpServletRequest, httpServletResponse);
        }
    }

    /**
     * Handles a request that finished without throwing but whose failure was recorded in
     * HikTraceHolder; missing "notation" or "code" keys fall back to "notation is null" and the
     * OTHER_ERROR code.
     */
    private void requestEndLog(HttpServletResponse httpServletResponse) {
        // 记录日志,当前业务方法服务端返回
        if (HikTraceHolder.invokeError()) {
            Map<String,String> errorMap = HikTraceHolder.getTraceErrorData();
            HikTracerSlf4jLog.serverSendFailed(errorMap.getOrDefault("notation", "notation is null"), errorMap.getOrDefault("code", CommonErrorCode.OTHER_ERROR.getCode()));
            setErrorResponse(httpServletResponse, errorMap.getOrDefault("code", CommonErrorCode.OTHER_ERROR.getCode()), errorMap.getOrDefault("notation", "notation is null"));
        } else {
            HikTracerSlf4jLog.serverSendSucceed();
        }
    }

    /**
     * Unwraps one NestedServletException level to its root cause, so a BusinessException thrown by
     * a controller keeps its own code and message; if getRootCause returns null the generic branch
     * is taken.
     */
    private void throwExceptionRequestEndLog(Throwable throwable, HttpServletResponse httpServletResponse) throws ServletException {
        Throwable originThrowable = throwable;
        if (throwable instanceof NestedServletException) {
            throwable = ((NestedServletException) throwable).getRootCause();
        }
        if (throwable instanceof BusinessException) {
            BusinessException exception = (BusinessException) throwable;
            setErrorResponse(httpServletResponse, exception.getCode(), exception.getMsg());
            HikTracerSlf4jLog.serverSendFailed(exception.getMsg(), exception.getCode());
            // The business exception propagates unchanged, so the caller sees the same type the
            // controller threw.
            throw exception;
        }
        // 业务异常以外，都不返回详细错误信息，统一使用未知错误代替
        HikTracerSlf4jLog.serverSendFailed(CommonErrorCode.OTHER_ERROR.getMsg(), CommonErrorCode.OTHER_ERROR.getCode());
        setErrorResponse(httpServletResponse, CommonErrorCode.OTHER_ERROR.getCode(), CommonErrorCode.OTHER_ERROR.getMsg());
        // Wraps the original throwable rather than the unwrapped one, so any
        // NestedServletException stays in the cause chain.
        throw new ServletException(originThrowable);
    }

    // 当服务出现异常时，访问者不能获得code字段，通过设置到headers返回给访问者
    public void setErrorResponse(HttpServletResponse httpServletResponse, String code, String notation) {
        // The code and notation reach the caller as the "code" and "notation" headers.
        httpServletResponse.setHeader("code", code);
        httpServletResponse.setHeader("notation", notation);
    }

    @Override
    protected void initFilterBean() throws ServletException {
        // Only delegates to the parent initialisation; the filter has no setup of its own.
        super.initFilterBean();
    }
}
