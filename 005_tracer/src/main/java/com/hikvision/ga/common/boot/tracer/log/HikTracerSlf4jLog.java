/*
 * Writes one structured info line per tracing event (trace start and end, invoke and return,
 * client send and receive, server receive and send), each line carrying the node id, trace id,
 * span id and, where relevant, the parent id, span name, code and notation. The public start
 * methods create a span through Tracer, store it in HikTraceHolder and log it. The matching end
 * methods read that span back from the holder, log it, and for TE and SS also clear the holder and
 * the trace MDC. init should run first, because every line includes the node id it builds. The
 * deprecated async methods bypass the holder, so callers pass the ids themselves.
 */
package com.hikvision.ga.common.boot.tracer.log;

import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.constants.ActionEnum;
import com.hikvision.ga.common.boot.tracer.holder.HikTraceHolder;
import com.hikvision.ga.common.boot.tracer.tools.CommonTools;
import com.hikvision.ga.common.boot.tracer.tools.Span;
import com.hikvision.ga.common.boot.tracer.tools.Tracer;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志记录
 *
 */
public class HikTracerSlf4jLog {

    private static final HikGaLogger LOGGER = HikGaLoggerFactory.getLogger(HikTracerSlf4jLog.class);

    /**
     * Shared by every log line. It stays null until init runs, and a later init call replaces it
     * for all threads.
     */
    private static String nodeId;

    public static void init(String componentId, String applicationName, String index, String ip) {
        // Example: init("c", "svc", "2", "h") sets nodeId to "c.svc.2@h".
        nodeId = componentId + "." + applicationName + "." + index + "@" + ip;
    }

    /*********************************trace start*********************************************************/

    /**
     * 开始追踪，记录traceId
     */
    public static void traceStart(String... name) {
        // 判断当前线程是否已存在trace信息，若已存在则不再创建
        if (HikTraceHolder.getTSSpan() != null || HikTraceHolder.getSRSpan() != null) {
            // An existing SR span also blocks a new root here, so a call made while a server
            // request is in progress joins that trace instead of starting another one.
            LOGGER.debug("already exists trace start or server received Span,can't create new trace start Span");
            return;
        }

        // 设置TS Span上下文，设置到当前线程上下文
        String tsName = getNameOrCreateUUidName(name);
        // Without a name argument, the root span is named by a fresh Span.createId() value; see
        // getNameOrCreateUUidName.
        Span tsSpan = Tracer.createRootSpan(tsName);
        // traceEnd reads this span back to write the TE line with the same trace and span ids.
        HikTraceHolder.setTSSpan(tsSpan);
        // 记录trace.log日志，TS 与 TE 都属于根SPAN,需要打印便于关联
        logEvent(ActionEnum.TS.getAction(), tsSpan.getTraceId(), tsSpan.getSpanId(), tsSpan.getName());
    }

    public static void traceEnd() {
        Span tsSpan = HikTraceHolder.getTSSpan();
        if (tsSpan == null) {
            // Without a stored TS span, nothing is repaired or cleared, so holder state left by
            // other spans on this thread stays in place.
            LOGGER.debug("don't exists trace start, can't log traceEnd logEvent");
            return;
        }

        // 修复有些没有记录完整CS&&CR日志的数据
        CommonTools.repairCRLog();
        logEvent(ActionEnum.TE.getAction(), tsSpan.getTraceId(), tsSpan.getSpanId());

        // traceStart returns early while a TS span is present, so this clearing comes before a new
        // trace can start on this thread.
        HikTraceHolder.remove();
        CommonTools.removeTraceMDC();
    }
    /*********************************trace end*********************************************************/

    /**
    *********************************invoke start*********************************************************/
    /**
     * 记录远程调用开始日志
     */
    public static void invoke(String name) {
        // 基于父Span创建调用Span，并保存到当前线程上下文
        String invokeName = getNameOrCreateUUidName(name);
        // When there is no parent, no span is created, and any invoke span stored earlier is left
        // as it was, so returnSucceed and returnFailed would log against that older span.
        CommonTools.parentIDsDO parentIds = CommonTools.getParentIds();
        if (null != parentIds) {
            Span invokeSpan = Tracer
                .createSpanWithParentId(invokeName, parentIds.getTraceId(), parentIds.getSpanId());
            HikTraceHolder.setInvokeSpan(invokeSpan);

            // 记录trace.log日志
            invokeLog(invokeSpan.getTraceId(), invokeSpan.getSpanId(), invokeSpan.getName(), invokeSpan.getParentId());
        } else {
            LOGGER.debug("invoke can't get parent span");
        }
    }

    public static void returnSucceed() {
        // The invoke span is only read here, never removed; it stays in the holder until a TE or
        // SS end clears it.
        Span invokeSpan = HikTraceHolder.getInvokeSpan();
        if (invokeSpan == null) {
            LOGGER.debug("don't exists invoke span, can't log return logEvent");
            return;
        }

        CommonTools.repairCRLog();
        // Logs action RET with the span's own name and its parent id.
        returnSucceedLog(invokeSpan.getTraceId(), invokeSpan.getSpanId(), invokeSpan.getName(),
            invokeSpan.getParentId());        
    }

    public static void returnFailed(String notation, String errorCode) {
        Span invokeSpan = HikTraceHolder.getInvokeSpan();
        if (invokeSpan == null) {
            LOGGER.debug("don't exists invoke span, can't log return logEvent");
            return;
        }

        CommonTools.repairCRLog();
        // The arguments arrive as (notation, errorCode), but the log line prints code before
        // notation.
        returnFailedLog(invokeSpan.getTraceId(), invokeSpan.getSpanId(), invokeSpan.getName(),
            invokeSpan.getParentId(), errorCode, notation);
    }
    /*********************************invoke end*********************************************************/

    /*********************************client start*********************************************************/
    public static void clientSend(String name) {
        // 基于父Span创建客户端发送Span，并保存到当前线程上下文
        String invokeName = getNameOrCreateUUidName(name);
        CommonTools.parentIDsDO parentIds = CommonTools.getParentIds();
        if (null != parentIds) {
            // The CS span is a child of whatever parent getParentIds resolves, and it shares that
            // parent's trace id.
            Span csSpan = Tracer
                .createSpanWithParentId(invokeName, parentIds.getTraceId(), parentIds.getSpanId());
            // Only one CS span is kept, so a second clientSend replaces the first before its
            // receive is logged.
            HikTraceHolder.setCSSpan(csSpan);

            logEventWithParentId(ActionEnum.CS.getAction(), csSpan.getTraceId(), csSpan.getSpanId(), csSpan.getName(),
                csSpan.getParentId());

            // 判断是否有CR错误日志补代码
            HikTraceHolder.setClientReceiveFalse(csSpan.getSpanId());
        } else {
            LOGGER.debug("client send can't get parent span");
        }
    }

    public static void clientReceiveSucceed() {
        Span csSpan = HikTraceHolder.getCSSpan();
        if (csSpan == null) {
            LOGGER.debug("don't exists client send, can't log client receive logEvent");
            return;
        }

        // 标记CR日志已被打印
        HikTraceHolder.setClientReceiveLogEvent(csSpan.getSpanId());
        // The CR line has no span name and reuses the CS span's ids.
        logEventWithParentId(ActionEnum.CR.getAction(), csSpan.getTraceId(), csSpan.getSpanId(), csSpan.getParentId());
    }

    public static void clientReceiveFailed(String notation, String errorCode) {
        Span csSpan = HikTraceHolder.getCSSpan();
        if (csSpan == null) {
            LOGGER.debug("don't exists client send, can't log client receive logEvent");
            return;
        }

        // 标记CR日志已被打印
        HikTraceHolder.setClientReceiveLogEvent(csSpan.getSpanId());
        // Logs through logEventError, so a failed receive differs from a successful one only by
        // the added code and notation fields.
        logEventError(ActionEnum.CR.getAction(), csSpan.getTraceId(), csSpan.getSpanId(), csSpan.getParentId(),
            errorCode, notation);
    }

    /*********************************client end*********************************************************/

    /**
    *********************************server start*********************************************************/
    /**
     * 记录服务接收请求日志
     */
    public static void serverReceived(String name, String traceId, String parentId) {
        // 根据传入的traceId和parentId创建SPAN对象
        Span srSpan = Tracer.createSpanWithoutParentId(name, traceId, parentId);
        HikTraceHolder.setSRSpan(srSpan);

        // 记录开始请求日志
        logEvent(ActionEnum.SR.getAction(), srSpan.getTraceId(), srSpan.getSpanId(), srSpan.getName());
    }

    /**
     * 记录服务发送响应日志
     */
    public static void serverSendSucceed() {
        Span srSpan = HikTraceHolder.getSRSpan();
        if (srSpan == null) {
            LOGGER.debug("don't exists server received, can't log server send logEvent");
            return;
        }

        // The finally block clears the holder and the MDC on every path, including the caught NPE
        // and any other exception, which still propagates.
        try {
            CommonTools.repairCRLog();
            // A successful SS line has no span name, code or notation.
            logEvent(ActionEnum.SS.getAction(), srSpan.getTraceId(), srSpan.getSpanId());
        } catch (NullPointerException e) {
            // 服务端返回时,获取SR的spanId有做防空，这里不可能报空,只是防止意外，避免后续无法移除数据
            LOGGER.errorWithErrorCode(CommonErrorCode.OTHER_ERROR.getCode(),
                "serverSend get serverReceiveSpan's traceId failed,throw NPE");
        } finally {
            HikTraceHolder.remove();
            CommonTools.removeTraceMDC();
        }
    }

    public static void serverSendFailed(String notation, String errorCode) {
        Span srSpan = HikTraceHolder.getSRSpan();
        if (srSpan == null) {
            LOGGER.debug("don't exists server received, can't log server send logEvent");
            return;
        }

        try {
            CommonTools.repairCRLog();
            // Uses the five-argument logEvent overload, so the failure is recorded as an SS line
            // with code and notation.
            logEvent(ActionEnum.SS.getAction(), srSpan.getTraceId(), srSpan.getSpanId(), errorCode, notation);
        } catch (NullPointerException e) {
            // 服务端返回时,获取SR的spanId有做防空，这里不可能报空,只是防止意外，避免后续无法移除数据
            LOGGER.errorWithErrorCode(CommonErrorCode.SYSTEM_COMMON_ERROR.getCode(),
                "serverSend get serverReceiveSpan's traceId failed,throw NPE");
        } finally {
            HikTraceHolder.remove();
            CommonTools.removeTraceMDC();
        }
    }
    /*********************************server end*********************************************************/

    /**
    *********************************异步调用 start*********************************************************/
    /**
     * 记录根SpanId
     */
    @Deprecated
    public static Span asyncTracerStart(String... name) {
        String tsName = getNameOrCreateUUidName(name);
        Span tsSpan = Tracer.createRootSpan(tsName);
        logEvent(ActionEnum.TS.getAction(), tsSpan.getTraceId(), tsSpan.getSpanId(), tsSpan.getName());
        // 解除线程上下文绑定关系
        CommonTools.removeTraceMDC();
        return tsSpan;
    }

    /**
     * 记录根SpanId结束
     */
    @Deprecated
    public static void asyncTracerEnd(String traceId, String spanId) {
        // The ids come entirely from the caller, so an end line can be written on any thread.
        logEvent(ActionEnum.TE.getAction(), traceId, spanId);
    }

    /**
     * 打印客户端调用日志
     */
    @Deprecated
    public static Span asyncClientSend(String name, String traceId, String parentId) {
        // The name is used as given, and the parentId argument is written straight into the log
        // line.
        Span clientSendSpan = Tracer.createSpanWithParentId(name, traceId, parentId);
        logEventWithParentId(ActionEnum.CS.getAction(), clientSendSpan.getTraceId(), clientSendSpan.getSpanId(),
            clientSendSpan.getName(), parentId);
        return clientSendSpan;
    }

    // 记录异步调用的客户端接收日志
    @Deprecated
    public static void asyncClientReceiveSucceed(String traceId, String spanId, String parentId) {
        // No client-receive flag is set in the holder, unlike clientReceiveSucceed.
        logEventWithParentId(ActionEnum.CR.getAction(), traceId, spanId, parentId);
    }

    @Deprecated
    public static void asyncClientReceiveFailed(String traceId, String spanId, String parentId, String notation,
        String errorCode) {
        // Same argument order as returnFailed: notation comes before errorCode, but code is
        // printed first.
        logEventError(ActionEnum.CR.getAction(), traceId, spanId, parentId, errorCode, notation);
    }

    /**
     *********************************异步调用 end*********************************************************/
    /**
     * 打印Client调用日志
     */
    private static void invokeLog(String traceId, String spanId, String spanName, String parentId) {
        // Every formatter below writes comma-separated key:"value" pairs that begin with node_id.
        // Field order and presence vary by event.
        LOGGER.info("node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",parent_id:\"{}\",action:\"{}\",span_name:\"{}\"",
            nodeId, traceId, spanId, parentId, ActionEnum.INVOKE.getAction(), spanName);
    }

    /**
     * 打印Client返回日志
     */
    private static void returnSucceedLog(String traceId, String spanId, String spanName, String parentId) {
        // Logs the same fields as invokeLog, but with action RET instead of INVOKE.
        LOGGER.info("node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",parent_id:\"{}\",action:\"{}\",span_name:\"{}\"",
            nodeId, traceId, spanId, parentId, ActionEnum.RET.getAction(), spanName);
    }

    /**
     * 打印Client返回日志
     */
    private static void returnFailedLog(String traceId, String spanId, String spanName, String parentId, String code,
        String notation) {
        LOGGER
            .info(
                "node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",parent_id:\"{}\",action:\"{}\",span_name:\"{}\",code:\"{}\",notation:\"{}\"",
                nodeId, traceId, spanId, parentId, ActionEnum.RET.getAction(), spanName, code, notation);
    }

    /**
     * 打印无parentId(即第一个span）日志
     */
    private static void logEvent(String action, String traceId, String spanId) {
        // Used for TE and successful SS, where only the ids and the action are needed.
        LOGGER.info("node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",action:\"{}\"", nodeId, traceId,
            spanId, action);
    }

    /**
     * 打印无parentId(即第一个span）日志
     */
    private static void logEvent(String action, String traceId, String spanId, String spanName) {
        // Used for TS and SR, which also carry the span name.
        LOGGER.info("node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",action:\"{}\",span_name:\"{}\"", nodeId,
            traceId, spanId, action, spanName);
    }

    /**
     * 打印无parentId(即第一个span）日志
     */
    private static void logEvent(String action, String traceId, String spanId, String code, String notation) {
        LOGGER.info("node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",action:\"{}\",code:\"{}\",notation:\"{}\"", nodeId,
            traceId, spanId, action, code, notation);
    }

    /**
     * 打印错误异常
     */
    public static void logEventError(String action, String traceId, String spanId, String parentId, String code,
        String notation) {
        // Written at info level even though it records a failure.
        LOGGER.info(
            "node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",parent_id:\"{}\",action:\"{}\",code:\"{}\",notation:\"{}\"",
            nodeId, traceId, spanId, parentId, action, code, notation);
    }

    /**
     * 打印错误异常
     */
    public static void logEventErrorWithoutParentId(String action, String traceId, String spanId, String code,
        String notation) {
        // This line prints a space before the action key, unlike the other formatters.
        LOGGER.info("node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\", action:\"{}\",code:\"{}\",notation:\"{}\"", nodeId,
            traceId, spanId, action, code, notation);
    }

    /**
     * 打印有ParentId的一般日志（除初始Span)，SpanName为当前Span名称
     */
    private static void logEventWithParentId(String action, String traceId, String spanId, String spanName,
        String parentId) {
        // Used for CS in clientSend and asyncClientSend.
        LOGGER
            .info("node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",parent_id:\"{}\",action:\"{}\",span_name:\"{}\"", nodeId,
                traceId, spanId, parentId, action, spanName);
    }

    /**
     * 打印有ParentId的一般日志（除初始Span)
     */
    private static void logEventWithParentId(String action, String traceId, String spanId, String parentId) {
        // Used for successful CR, which carries no span name.
        LOGGER.info("node_id:\"{}\",trace_id:\"{}\",span_id:\"{}\",parent_id:\"{}\",action:\"{}\"", nodeId, traceId,
            spanId, parentId, action);
    }

    private static String getNameOrCreateUUidName(String... name) {
        // Only the first argument is considered. For example, ("a", "b") gives "a", while (),
        // (null) or ("") each produce a new Span.createId() value.
        if (name.length > 0 && !StringUtils.isEmpty(name[0])) {
            return name[0];
        }
        return Span.createId();
    }

    public static void main(String[] args) {
        ThreadPoolExecutor executor =
            new ThreadPoolExecutor(10, 10, 5, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        // Stores a TS span (trace id "1", span id "1", name "2") through the holder on the main
        // thread before the task is submitted.
        HikTraceHolder.setTSSpan(Span.builder().spanId("1").traceId("1").name("2").build());
        executor.execute(() -> {
            // Runs on a pool worker thread, reads the TS span from the holder there, and prints
            // its trace id.
            Span span = HikTraceHolder.getTSSpan();
            System.out.println(span.getTraceId());
        });
        // shutdown stops new submissions but still lets the queued task run.
        executor.shutdown();
    }
}
