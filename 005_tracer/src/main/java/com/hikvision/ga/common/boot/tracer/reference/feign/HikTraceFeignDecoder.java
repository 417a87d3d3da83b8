/*
 * Feign decoder that decodes response bodies with Spring's message converters, then logs the
 * client-side receive outcome based on the decoded object. A BaseResult counts as success when its
 * code equals BaseResultConstants.CODE_SUCCESS, and a BigDataResult when its status code is "1".
 * Any other type, or a null body, is logged as success. Exceptions thrown while logging are caught
 * and logged so the decoded object is still returned; exceptions from the parent decode propagate.
 */
package com.hikvision.ga.common.boot.tracer.reference.feign;

import com.hikvision.ga.common.BaseResult;
import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.constant.BaseResultConstants;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;
import com.hikvision.ga.common.boot.tracer.pojo.BigDataResult;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import feign.Response;

import java.io.IOException;
import java.lang.reflect.Type;

import org.springframework.beans.factory.ObjectFactory;
import org.springframework.boot.autoconfigure.web.HttpMessageConverters;
import org.springframework.cloud.netflix.feign.support.SpringDecoder;

public class HikTraceFeignDecoder extends SpringDecoder {

    private static final HikGaLogger LOGGER = HikGaLoggerFactory.getLogger(HikTraceFeignDecoder.class);

    public HikTraceFeignDecoder(ObjectFactory<HttpMessageConverters> messageConverters) {
        super(messageConverters);
    }

    @Override
    public Object decode(Response response, Type type) throws IOException {
        //对返回对象进行解析
        Object responseBodyObject = super.decode(response, type);
        try {
            //打印返回结果到日志中,筛选级，根据基类返回code进行判断
            if (response.body() != null && responseBodyObject instanceof BaseResult) {
                BaseResult responseBaseResult = (BaseResult)responseBodyObject;
                if (BaseResultConstants.CODE_SUCCESS.equals(responseBaseResult.getCode())) {
                    // 处理成功打印日志
                    HikTracerSlf4jLog.clientReceiveSucceed();
                } else {
                    // 服务处理后没有正常返回结果，打印错误日志
                    HikTracerSlf4jLog.clientReceiveFailed(responseBaseResult.getMsg(), responseBaseResult.getCode());
                }
            } else if (response.body() != null && responseBodyObject instanceof BigDataResult) {
                BigDataResult bigDataResult = (BigDataResult)responseBodyObject;
                // Calling equals on the literal tolerates a null status code, which then counts as
                // a failure.
                String statusCodeSuccess = "1";
                // On failure, a missing errorMsg or errorCode falls back to the
                // OTHER_API_PROVIDER_NO_ERROR_DETAIL message or code separately.
                if (statusCodeSuccess.equals(bigDataResult.getStatusCode())) {
                    // 处理成功打印日志
                    HikTracerSlf4jLog.clientReceiveSucceed();
                } else {
                    // 服务处理后没有正常返回结果，打印错误日志
                    HikTracerSlf4jLog.clientReceiveFailed(null != bigDataResult.getErrorMsg() ? bigDataResult.getErrorMsg() : CommonErrorCode.OTHER_API_PROVIDER_NO_ERROR_DETAIL.getMsg(), null != bigDataResult.getErrorCode() ? bigDataResult.getErrorCode() : CommonErrorCode.OTHER_API_PROVIDER_NO_ERROR_DETAIL.getCode());
                }
            } else {
                //不是BaseResult 或者BaseResult是空的时候（兼容非BaseResult接）直接打印处理成功日志
                HikTracerSlf4jLog.clientReceiveSucceed();
            }
        } catch (Exception e) {
            // 记录trace日志时出现的异常
            LOGGER.errorWithErrorCode(CommonErrorCode.OTHER_ERROR.getCode(), "trace log - feign decode error", e);
        }
        // Returned whatever the logging outcome, so tracing never changes what the Feign client
        // receives.
        return responseBodyObject;
    }

}
