/*
 * Two AspectJ-style advices drive HikTracerSlf4jLog from annotated methods. Methods carrying
 * HikTracer get traceStart before the call and traceEnd after it, even when it throws. Methods
 * carrying InvokeAndReturn get invoke before the call and returnSucceed after a normal return.
 * When such a method throws, the after-throwing advice logs returnFailed with either the business
 * code or a generic one, then rethrows. Both around advices read the annotation from the public
 * method of the target's runtime class that matches the intercepted signature.
 */
package com.hikvision.ga.common.boot.tracer.aspect;

import com.hikvision.ga.common.BusinessException;
import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.annotation.HikTracer;
import com.hikvision.ga.common.boot.tracer.annotation.InvokeAndReturn;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;

import java.lang.reflect.Method;

import javax.servlet.ServletException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.aspectj.lang.reflect.MethodSignature;
import org.springframework.web.util.NestedServletException;

/**
 * 作用描述:调用链追踪切面
 */

@Aspect
public class HikTracerAspect {

    @Pointcut("@annotation(com.hikvision.ga.common.boot.tracer.annotation.HikTracer)")
    public void tracerStartPointCut() {}

    @Pointcut("@annotation(com.hikvision.ga.common.boot.tracer.annotation.InvokeAndReturn)")
    public void invokeStartPointCut() {}

    /**
     * 调用链变量初始
     * @param pjp 连接点
     * @return 被代理方法的返回
     * @throws Throwable 可能抛出的异常
     */
    @Around("tracerStartPointCut()")
    public Object aroundTracerStart(ProceedingJoinPoint pjp) throws Throwable {
        Method m = getCurrentMethod(pjp);
        HikTracer tracerStart = m.getAnnotation(HikTracer.class);
        String name = tracerStart.value();
        HikTracerSlf4jLog.traceStart(name);
        // The finally pairs every traceStart with a traceEnd, whether proceed returns or throws.
        try {
            return pjp.proceed();
        } finally {
            HikTracerSlf4jLog.traceEnd();
        }
    }

    /**
     * 记录java方法调用请求参数
     * @param pjp 连接点
     * @return 被代理方法的返回
     * @throws Throwable 可能抛出的异常
     */
    @Around("invokeStartPointCut()")
    public Object aroundInvokeStart(ProceedingJoinPoint pjp) throws Throwable {
        Method m = getCurrentMethod(pjp);
        InvokeAndReturn invokeStart = m.getAnnotation(InvokeAndReturn.class);
        String name = invokeStart.value();
        HikTracerSlf4jLog.invoke(name);
        // There is no try/finally here, so if proceed throws, returnSucceed is skipped and
        // invokeThrowing records the failure instead.
        Object object = pjp.proceed();
        HikTracerSlf4jLog.returnSucceed();
        return object;
    }

    /**
     * 记录java方法调用过程中抛出的异常
     * @param t  最终异常
     * @return 不会正常返回,总是抛出异常
     * @throws ServletException 非业务异常时包装后抛出
     */
    @AfterThrowing(pointcut = "invokeStartPointCut()", throwing = "t")
    public Object invokeThrowing(Throwable t) throws ServletException {
        // The servlet wrapper is unwrapped so a wrapped BusinessException still logs its own
        // message and code. If the root cause is null, t becomes null and takes the generic
        // branch.
        if (t instanceof NestedServletException) {
            t = ((NestedServletException) t).getRootCause();
        }

        // A business exception is rethrown unchanged after logging. Anything else is logged with
        // OTHER_ERROR and rethrown wrapped in a ServletException.
        if (t instanceof BusinessException) {
            BusinessException be = (BusinessException) t;
            HikTracerSlf4jLog.returnFailed(be.getMsg(), be.getCode());
            throw be;
        } else {
            HikTracerSlf4jLog.returnFailed(CommonErrorCode.OTHER_ERROR.getMsg(), CommonErrorCode.OTHER_ERROR.getCode());
            throw new ServletException(t);
        }
    }

    /**
     * Class.getMethod finds only public methods by name and parameter types, so a non-public
     * annotated method makes this throw NoSuchMethodException.
     */
    private Method getCurrentMethod(ProceedingJoinPoint pjp) throws Throwable {
        //获取目标方法
        MethodSignature msig = (MethodSignature) pjp.getSignature();
        Object target = pjp.getTarget();

        // 获取被拦截的方法
        return target.getClass().getMethod(msig.getName(), msig.getParameterTypes());
    }
}
