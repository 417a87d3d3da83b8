/*
 * Turns RESTEasy bean-validation exceptions into HTTP responses whose body is a BaseResult.
 * toResponse logs the request URI and then picks the outcome: a wrapped non-violation exception
 * gives a generic 500. Otherwise it gives 400 for input violations, or 500 when return-value
 * violations exist. buildViolationResponse takes code and message from the first violation via
 * BVAnnotationMap and lists every violation as data, and every response carries the header
 * validation-exception: true.
 */
package com.hikvision.ga.common.boot.resteasy.validation;

import com.hikvision.ga.common.BaseResult;
import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.validation.ConstraintViolation;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.hibernate.validator.internal.engine.path.PathImpl;
import org.jboss.resteasy.api.validation.ResteasyViolationException;

/**
 * resteasy校验异常定义
 *
 */
@Provider
public class ResteasyValidationExceptionProvider implements ExceptionMapper<ResteasyViolationException> {

    private static final HikGaLogger LOGGER = HikGaLoggerFactory.getLogger(ResteasyValidationExceptionProvider.class);

    /**
     * Injected by JAX-RS for the current request; toResponse reads only its URI, for the log
     * entry.
     */
    @Context
    private HttpServletRequest request;


    /**
     * Resolves a constraint annotation's class name to the error code and message template used in
     * the response.
     */
    private BVAnnotationMap bvAnnotationMap;

    public ResteasyValidationExceptionProvider(BVAnnotationMap bvAnnotationMap) {
        this.bvAnnotationMap = bvAnnotationMap;
    }

    @Override
    public Response toResponse(ResteasyViolationException resteasyViolationException) {
        LOGGER.warnWithErrorCode(CommonErrorCode.SERVICE_COMMON_ERROR.getCode(),
                "resteasy catch validation exception. Request URI: {}, the warn exception message is {}", request.getRequestURI(),
                resteasyViolationException.getMessage());
        Exception e = resteasyViolationException.getException();
        // 校验过程中发生了非约束违反的异常, 按服务端错误返回
        if (e != null)
            return buildServerErrorResponse();
        // With no return-value violations, only inputs failed, so it is the client's fault (400);
        // any invalid return value means the server broke its own contract (500).
        if (resteasyViolationException.getReturnValueViolations().size() == 0)
            return buildViolationResponse(resteasyViolationException, Response.Status.BAD_REQUEST);
        return buildViolationResponse(resteasyViolationException, Response.Status.INTERNAL_SERVER_ERROR);
    }

    private static Response buildServerErrorResponse() {
        return ResteasyExceptionProvider.buildBaseResponse(Response.Status.INTERNAL_SERVER_ERROR,
                BaseResult.error(CommonErrorCode.OTHER_ERROR.getCode(),CommonErrorCode.OTHER_ERROR.getMsg()),
                b -> b.header("validation-exception", "true"));
    }

    private Response buildViolationResponse(ResteasyViolationException exception, Response.Status status) {
        // key : propertyPath, value : message
        Map<String, String> errorMap = new HashMap<String, String>();
        BaseResult<Map<String, String>> baseResult = new BaseResult<>();
        // Counts violations so that only the first one in iteration order sets code and msg.
        int i = 0;
        for (ConstraintViolation<?> error : exception.getConstraintViolations()) {
            if(i == 0) {
                String annotationName = error.getConstraintDescriptor().getAnnotation().annotationType().getName();
                CommonBVErrorCode errorCode = bvAnnotationMap.getErrorCode(annotationName);
                // Relies on the path being Hibernate's PathImpl; for a path like a.b.c the leaf
                // name is c, which fills the message template.
                String argName = ((PathImpl) error.getPropertyPath()).getLeafNode().getName();
                baseResult.setCode(errorCode.getErrorCode());
                baseResult.setMsg(errorCode.fillArg(argName));
            }
            i++;
            // If two violations share a property path, HashMap.put keeps only the later message.
            errorMap.put(error.getPropertyPath().toString(), error.getMessage());
        }
        // With no violations the data is an empty map and code and msg stay unset.
        baseResult.setData(errorMap);
        return ResteasyExceptionProvider.buildBaseResponse(status, baseResult, b -> b.header("validation-exception", "true"));
    }
}
