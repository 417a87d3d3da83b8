/*
 * Helpers around the trace state kept in HikTraceHolder and the SLF4J MDC. It clears the MDC trace
 * keys, picks the parent span's ids for a new span, and logs failed receive events for client
 * sends that never got a response.
 */
package com.hikvision.ga.common.boot.tracer.tools;

import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.constants.ActionEnum;
import com.hikvision.ga.common.boot.tracer.holder.HikTraceHolder;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;

import java.util.Iterator;
import java.util.Set;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

public class CommonTools {

    /**
     * Clears the three MDC keys that Tracer.createSpanHandle sets on this thread.
     */
    public static void removeTraceMDC() {
        MDC.remove("trace_id");
        MDC.remove("span_id");
        MDC.remove("span_name");
    }

    /**
     * Takes the first span found, checking getInvokeSpan, then getSRSpan, then getTSSpan. Returns
     * null if none exists or its trace or span id is blank.
     */
    public static parentIDsDO getParentIds() {
        Span span = HikTraceHolder.getInvokeSpan();

        if (null == span) {
            span = HikTraceHolder.getSRSpan();

            if (null == span) {
                span = HikTraceHolder.getTSSpan();
            }
        }

        if (null != span &&
                StringUtils.isNotBlank(span.getTraceId()) &&
                StringUtils.isNotBlank(span.getSpanId())) {

            return new parentIDsDO(span.getTraceId(), span.getSpanId());
        }

        return null;
    }

    @Getter
    @Setter
    @ToString
    @NoArgsConstructor
    public static class parentIDsDO {
        private String spanId;
        private String traceId;


        /**
         * The trace id comes first in the argument list, even though the span id field is declared
         * first.
         */
        public parentIDsDO(String traceId, String spanId) {
            this.spanId = spanId;
            this.traceId = traceId;
        }

    }

    /**
     * For each span id returned by getAllClientSendWithoutReceive, logs a CR error event without a
     * parent id. It uses the MDC trace_id and the OTHER_ERROR_CONSUL_NO_AVAILABLE_SERVER code.
     * Each id is removed through the iterator as it is logged, so the returned set ends up empty.
     */
    public static void repairCRLog() {
        Set<String> spanIdSet = HikTraceHolder.getAllClientSendWithoutReceive();

        Iterator<String> iterator = spanIdSet.iterator();

        while (iterator.hasNext()) {
            String spanId = iterator.next();

            HikTracerSlf4jLog.logEventErrorWithoutParentId(ActionEnum.CR.getAction(),
                    MDC.get("trace_id"),
                    spanId,
                    CommonErrorCode.OTHER_ERROR_CONSUL_NO_AVAILABLE_SERVER.getCode(),
                    CommonErrorCode.OTHER_ERROR_CONSUL_NO_AVAILABLE_SERVER.getMsg());

            iterator.remove();
        }

    }
}
