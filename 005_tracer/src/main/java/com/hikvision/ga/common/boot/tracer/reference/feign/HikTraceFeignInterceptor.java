/*
 * Feign request interceptor that logs a client-send event with the target URL, then copies the ids
 * of HikTraceHolder's client-send span into "trace_id" and "span_id" request headers, the names
 * the server filter reads. With no span, no headers are added. Header failures are logged and
 * swallowed so the outgoing call still proceeds.
 */
package com.hikvision.ga.common.boot.tracer.reference.feign;

import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.holder.HikTraceHolder;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;
import com.hikvision.ga.common.boot.tracer.tools.Span;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import feign.RequestInterceptor;
import feign.RequestTemplate;

public class HikTraceFeignInterceptor implements RequestInterceptor {

    private static final HikGaLogger LOGGER = HikGaLoggerFactory.getLogger(HikTraceFeignInterceptor.class);

    @Override
    public void apply(RequestTemplate template) {
        // 记录日志，调用其他服务
        HikTracerSlf4jLog.clientSend(template.url());
        // 在访问其他服务时的header增加cs块的参数
        Span csSpan = HikTraceHolder.getCSSpan();
        if (null != csSpan) {
            try {
                template.header("trace_id", csSpan.getTraceId());
                template.header("span_id", csSpan.getSpanId());
            } catch (Exception e) {
                // 设置请求头出现异常时记录日志
                LOGGER.errorWithErrorCode(CommonErrorCode.OTHER_ERROR.getCode(), "feign set header error", e);
            }
        }
    }
}
