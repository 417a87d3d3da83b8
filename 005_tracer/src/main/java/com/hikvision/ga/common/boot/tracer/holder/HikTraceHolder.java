/*
 * Keeps per-thread tracing state in one HikSpan reached through an inheritable thread local, so
 * threads started after a value is stored share that object with their parent. Every accessor
 * fetches the stored HikSpan or builds a fresh one. Setters store it back, while getters store
 * nothing, so reads on an untouched thread see null spans, an empty error map and false flags.
 * Error events are logged on the SR span and read back by invokeError, and a set of span ids
 * tracks client sends still awaiting a receive.
 */
package com.hikvision.ga.common.boot.tracer.holder;

import com.hikvision.ga.common.boot.tracer.constants.ActionEnum;
import com.hikvision.ga.common.boot.tracer.constants.HikTracerHeaderConstant;
import com.hikvision.ga.common.boot.tracer.tools.Span;
import lombok.Data;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListSet;

/**
 * @ClassName HikTraceHolder
 */
public class HikTraceHolder {

    /**
     * Inheritable, so a new thread starts with its parent's HikSpan reference rather than a copy,
     * and changes made by either thread are seen by both.
     */
    private static final ThreadLocal<HikSpan> SPAN_HOLDER = new InheritableThreadLocal<>();

    /**
     * 设置ResponseJsonError已经处理标记
     */
    public static void setResponse2JsonError() {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        hikSpan.setAlreadyRecordResponse2JsonError(true);
        SPAN_HOLDER.set(hikSpan);
    }

    public static boolean isAlreadyRecordResponse2Json() {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        return hikSpan.isAlreadyRecordResponse2JsonError();
    }

    /**
     * 设置异常标记
     *
     * @param code     异常code
     * @param notation 异常描述
     */
    public static void setTraceErrorData(String code, String notation) {
        // Needs an SR span set first: on a thread without one, getSRSpan returns null and logEvent
        // throws.
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        Span srSpan = hikSpan.getSRSpan();
        srSpan.logEvent(ActionEnum.SSERROR.getAction());
        // Replaces the whole error map, so a second call drops the earlier code and notation
        // instead of merging them.
        Map<String, String> errorData = new HashMap<String, String>() {{
            this.put(HikTracerHeaderConstant.CODE_NAME, code);
            this.put(HikTracerHeaderConstant.NOTATION_NAME, notation);
        }};
        hikSpan.setErrorData(errorData);
        SPAN_HOLDER.set(hikSpan);
    }

    /**
     * 获取日志标记错误信息
     */
    public static Map<String, String> getTraceErrorData() {
        // Returns the stored map itself, which stays empty until setTraceErrorData runs.
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        return hikSpan.getErrorData();
    }

    /**
     * 判断请求服务出错
     */
    public static boolean invokeError() {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        Span srSpan = hikSpan.getSRSpan();
        // True when any event on the SR span equals the SSERROR action that setTraceErrorData
        // logs; like that method, it needs an SR span already set.
        return srSpan.getLogs().stream().anyMatch(log -> {
            return ActionEnum.SSERROR.getAction().equals(log);
        });
    }

    public static void setTSSpan(Span span) {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        hikSpan.setTSSpan(span);
        SPAN_HOLDER.set(hikSpan);
    }

    public static Span getTSSpan() {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        return hikSpan.getTSSpan();
    }

    public static void setSRSpan(Span span) {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        hikSpan.setSRSpan(span);
        SPAN_HOLDER.set(hikSpan);
    }

    public static Span getSRSpan() {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        return hikSpan.getSRSpan();
    }

    public static void setCSSpan(Span span) {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        hikSpan.setCSSpan(span);
        SPAN_HOLDER.set(hikSpan);
    }

    public static Span getCSSpan() {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        return hikSpan.getCSSpan();
    }

    /**
     * Removes the id from the pending-send set, marking its receive as seen; ids not in the set
     * are ignored.
     */
    public static void setClientReceiveLogEvent(String parentSpanId) {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        hikSpan.deleteClientSendSpanSetBySpanId(parentSpanId);
        SPAN_HOLDER.set(hikSpan);
    }

    /**
     * Marks the id as sent but not yet received; adding it twice keeps one entry, and a null id
     * throws because the skip-list set rejects nulls.
     */
    public static void setClientReceiveFalse(String spanId) {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        hikSpan.addClientSendSpanSet(spanId);
        SPAN_HOLDER.set(hikSpan);
    }

    /**
     * True when the id is not pending, so ids never added also count as received; after
     * setClientReceiveFalse(x) it gives false for x until setClientReceiveLogEvent(x).
     */
    public static Boolean getClientReceiveLogEvent(String parentSpanId) {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        return !hikSpan.isNotClientReceive(parentSpanId);
    }

    /**
     * Returns the live set, not a copy, so edits through it change the stored state; on a thread
     * with nothing stored, the set belongs to a HikSpan that is then discarded.
     */
    public static ConcurrentSkipListSet<String> getAllClientSendWithoutReceive() {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        return hikSpan.getClientSendSpanSet();
    }

    public static void setInvokeSpan(Span span) {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        hikSpan.setInvokeSpan(span);
        SPAN_HOLDER.set(hikSpan);
    }

    public static Span getInvokeSpan() {
        HikSpan hikSpan = Optional.ofNullable(SPAN_HOLDER.get()).orElse(new HikSpan());
        return hikSpan.getInvokeSpan();
    }

    /**
     * Clears only the current thread's slot; threads that inherited the HikSpan keep using it.
     */
    public static void remove() {
        SPAN_HOLDER.remove();
    }

    @Data
    public static class HikSpan {
        Span TSSpan;
        Span CSSpan;
        ConcurrentSkipListSet<String> clientSendSpanSet = new ConcurrentSkipListSet<>();
        Span SRSpan;
        Span invokeSpan;
        Map<String, String> errorData = new HashMap<>();
        boolean alreadyRecordResponse2JsonError = false;

        void addClientSendSpanSet(String spanId) {
            this.clientSendSpanSet.add(spanId);
        }

        void deleteClientSendSpanSetBySpanId(String spanId) {
            this.clientSendSpanSet.remove(spanId);
        }

        Boolean isNotClientReceive(String spanId) {
            return this.clientSendSpanSet.contains(spanId);
        }
    }
}
