/*
 * Defines string keys for trace fields; the code and notation keys also name the two entries of
 * the error map built in the trace holder.
 */
package com.hikvision.ga.common.boot.tracer.constants;

/**
 * 日志埋点常量
 *
 * @ClassName HikTracerHeaderConstant
 */
public class HikTracerHeaderConstant {

    /**
     * 链路ID
     */
    public static final String TRACE_ID = "trace_id";

    /**
     * Span ID
     */
    public static final String SPAN_ID_NAME = "span_id";

    /**
     * Span名称
     */
    public static final String SPAN_NAME = "span_name";

    /**
     * 父链路ID
     */
    public static final String PARENT_ID_NAME = "parent_id";

    /**
     * Key under which the error description is stored by setTraceErrorData.
     */
    public static final String NOTATION_NAME = "notation";

    public static final String CODE_NAME = "code";

}
