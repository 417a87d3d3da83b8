/*
 * Builds spans for a trace and makes each new span the current trace context of the calling
 * thread. It does this by writing the span's trace_id, span_id and span_name into the SLF4J MDC.
 */
package com.hikvision.ga.common.boot.tracer.tools;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.MDC;

/**
 * <p>trace生成类，生成trace链的唯一标识</p>
 **/
public class Tracer {
  /**
   * A root span uses one new id as both its trace id and its span id, with no parent.
   */
  public static Span createRootSpan(String name) {
    String id = Span.createId();
    return createSpanHandle(name, id, id, null);
  }

  public static Span createSpanWithParentId(String name, String traceId, String parentId) {
    String id = Span.createId();
    return createSpanHandle(name, traceId, id, parentId);
  }

  public static Span createSpanWithoutParentId(String name, String traceId) {
    String id = Span.createId();
    return createSpanHandle(name, traceId, id, null);
  }

  /**
   * Uses the span id the caller passes instead of creating a new one.
   */
  public static Span createSpanWithoutParentId(String name, String traceId, String spanId){
    return createSpanHandle(name, traceId, spanId, null);
  }

  /**
   * The name is cut to its last 128 characters. A blank parent id leaves the parent unset. The MDC
   * values overwrite any left by an earlier span on this thread, until CommonTools.removeTraceMDC
   * clears them.
   */
  private static Span createSpanHandle(String name, String traceId, String spanId, String parentId) {
    String correctionName = Span.correctionName(name);

    Span.Builder spanBuilder =
        Span.builder()
            .name(correctionName)
            .traceId(traceId)
            .spanId(spanId);

    Span span;

    if (StringUtils.isNotBlank(parentId)) {
      span = spanBuilder.parentId(parentId).build();
    } else {
      span = spanBuilder.build();
    }

    MDC.put("trace_id", traceId);
    MDC.put("span_id", spanId);
    MDC.put("span_name", correctionName);

    return span;
  }

}
