/*
 * Feign error decoder that reads an error response body as TraceBaseResult, logs a client receive
 * failure, and maps the HTTP status to a business exception. A flag keeps the logging to a single
 * failure entry per call: the body's facade code and message when both exist, otherwise
 * OTHER_ERROR from the finally block. Responses with no body, unparsable bodies, or statuses below
 * 400 fall through to Feign's default decoding.
 */
package com.hikvision.ga.common.boot.tracer.reference.feign;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.hikvision.ga.common.AuthorizationException;
import com.hikvision.ga.common.BusinessDataException;
import com.hikvision.ga.common.BusinessException;
import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;
import com.hikvision.ga.common.boot.tracer.pojo.TraceBaseResult;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import feign.Response;
import feign.Util;
import feign.codec.ErrorDecoder;

import java.io.IOException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;

public class HikTraceFeignErrorDecoder extends ErrorDecoder.Default {

    private static final HikGaLogger LOGGER = HikGaLoggerFactory.getLogger(HikTraceFeignErrorDecoder.class);

    @Autowired
    private ObjectMapper objectMapper;

    @Override
    public Exception decode(String methodKey, Response response) {

        // 0 means no failure logged yet and 1 means the body's details were logged; the finally
        // block reads it.
        int alreadyLogFlag = 0;

        try {
            //body不为空时解析错误信息
            if (null != response.body()) {
                // Buffered first, so the default decoder below can still read the body.
                response = response.toBuilder().body(Util.toByteArray(response.body().asInputStream())).build();
                // Reads from the buffered body, so the same bytes stay available to the default
                // decoder later.
                TraceBaseResult result = objectMapper.readValue(response.body().asReader(), TraceBaseResult.class);
                if (null != result.getErrorCodeFacade() && null != result.getErrorMsgFacade()) {
                    alreadyLogFlag = 1;
                    HikTracerSlf4jLog.clientReceiveFailed(result.getErrorMsgFacade(), result.getErrorCodeFacade());
                    LOGGER.info("{}  feign call api ,the response error and the [errorMsg={}]", methodKey, result.getErrorMsgFacade());
                }
                // The mapping is: 500 and above gives BusinessException, 403 gives
                // AuthorizationException, and other codes from 400 to 499 give
                // BusinessDataException (for example, 404 carries the result's data); these are
                // thrown out of decode, not returned, and the finally block still runs.
                int status = response.status();
                if (status >= 500) {
                    throw new BusinessException(result.getErrorCodeFacade(), result.getErrorMsgFacade(), null);
                } else if (status == HttpStatus.FORBIDDEN.value()) {
                    throw new AuthorizationException(result.getErrorCodeFacade(), result.getErrorMsgFacade());
                } else if (status >= 400) {
                    throw new BusinessDataException(result.getErrorCodeFacade(), result.getErrorMsgFacade(), result.getData());
                }
            }
        } catch (IOException | NullPointerException e) {
            LOGGER.errorWithErrorCode(CommonErrorCode.OTHER_ERROR.getCode(), "feign ErrorDecoder error", e);
        } finally {
            if (alreadyLogFlag == 0) {
                HikTracerSlf4jLog.clientReceiveFailed(CommonErrorCode.OTHER_ERROR.getMsg(), CommonErrorCode.OTHER_ERROR.getCode());
            }
        }
        // Reached for a null body, a caught failure, or a status below 400; the buffered response
        // is passed on so its body can still be read.
        return super.decode(methodKey, response);
    }
}
