/*
 * Traces each outgoing RestTemplate call: it logs a client-send event named after the request
 * path, copies the current span's trace_id, span_id and span_name into the request headers, runs
 * the request, and then logs a client-receive success or failure. The outcome only comes from the
 * response when HikTraceHolder.getCSSpan() returns a span. In that case the response body is read
 * into memory and judged from the HTTP status, the "code"/"notation" headers and a JSON body. A
 * wrapper that can replay the buffered body is returned in place of the original response.
 */
package com.hikvision.ga.common.boot.tracer.reference.resttemplate;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hikvision.ga.common.CommonErrorCode;
import com.hikvision.ga.common.boot.tracer.constant.BaseResultConstants;
import com.hikvision.ga.common.boot.tracer.holder.HikTraceHolder;
import com.hikvision.ga.common.boot.tracer.log.HikTracerSlf4jLog;
import com.hikvision.ga.common.boot.tracer.pojo.TraceBaseResult;
import com.hikvision.ga.common.boot.tracer.tools.Span;
import com.hikvision.ga.logger.build.HikGaLoggerFactory;
import com.hikvision.ga.logger.log.HikGaLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Optional;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.HttpStatus;
import org.springframework.http.client.AbstractClientHttpResponse;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.FileCopyUtils;

/**
 * <p>RestTemplate 拦截器</p>
 **/
public class HikTraceRestTemplateInterceptor implements ClientHttpRequestInterceptor {
    private static final HikGaLogger LOGGER = HikGaLoggerFactory
            .getLogger(HikTraceRestTemplateInterceptor.class);

    /**
     * The send event and the headers both come before execution. Without a span from getCSSpan(),
     * the response goes back untouched and no receive event is logged.
     */
    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body, ClientHttpRequestExecution execution) throws IOException {
        clientStartEvent(request);

        addHikTracerHeader(request);

        ClientHttpResponse clientHttpResponse = execution.execute(request, body);

        // The span is read again here, after execution, to decide whether the body has to be
        // buffered and judged.
        if (null != HikTraceHolder.getCSSpan()) {
            clientHttpResponse = clientEndEvent(clientHttpResponse);
        }

        return clientHttpResponse;
    }

    /**
     * The status is read before the body is drained. The wrapper hands back this saved status, not
     * the delegate's.
     */
    private ClientHttpResponse clientEndEvent(ClientHttpResponse response) throws IOException {
        HttpStatus statusCode = response.getStatusCode();
        InputStream inputStream = response.getBody();
        // A response stream can be read only once, so the body is copied to bytes. This lets it be
        // parsed here and still read again by the caller through the wrapper.
        byte[] bytes = FileCopyUtils.copyToByteArray(inputStream);
        ClientHttpResponseWrapper clientHttpResponseWrapper = new ClientHttpResponseWrapper(response, bytes, statusCode);
        try {
            HttpHeaders httpHeaders = clientHttpResponseWrapper.getHeaders();
            HttpStatus status = clientHttpResponseWrapper.getStatusCode();

            // The body is parsed for every status, but it is only used for 200 and 400.
            TraceBaseResult traceBaseResult = getRestTemplateBody(clientHttpResponseWrapper.getBody());

            // A 500 reports the "code" and "notation" response headers when both are present,
            // otherwise the generic OTHER_ERROR code and message.
            if (status == HttpStatus.INTERNAL_SERVER_ERROR) {
                String code = httpHeaders.getFirst("code");
                String notation = httpHeaders.getFirst("notation");
                if (code != null && notation != null) {
                    finishError(code, notation);
                } else {
                    finishError(CommonErrorCode.OTHER_ERROR.getCode(), CommonErrorCode.OTHER_ERROR.getMsg());
                }

            } else if (status == HttpStatus.OK) {
                // A 200 counts as success only if the parsed code equals CODE_SUCCESS. For
                // example, a body of {"statusCode":"1"} maps to CODE_SUCCESS and logs success.
                if (BaseResultConstants.CODE_SUCCESS.equals(traceBaseResult.getErrorCodeFacade())) {
                    finishSuccess();
                } else {
                    finishError(traceBaseResult.getErrorCodeFacade(), traceBaseResult.getErrorMsgFacade());
                }

            } else if (status == HttpStatus.BAD_REQUEST) {
                finishError(traceBaseResult.getErrorCodeFacade(), traceBaseResult.getErrorMsgFacade());
            } else if (status.value() > 400) {
                finishError(CommonErrorCode.OTHER_ERROR.getCode(), CommonErrorCode.OTHER_ERROR.getMsg());
            } else {
                finishSuccess();
            }

        } catch (IOException e) {
            // This catches an IOException thrown by the wrapper's getHeaders or getStatusCode. A
            // receive failure is still logged so the client event is closed.
            LOGGER.errorWithErrorCode(CommonErrorCode.OTHER_ERROR.getCode(), "hik tracer restTemplate parsing error", e);

            finishError(CommonErrorCode.OTHER_ERROR.getCode(), "restTemplate parsing error");
        }

        return clientHttpResponseWrapper;
    }

    /**
     * Turns the JSON body into a TraceBaseResult. findValuesAsText searches nested objects too,
     * and only the first match of each field is used. A null tree, an IOException or a
     * NullPointerException all end in an OTHER_ERROR result.
     */
    private TraceBaseResult getRestTemplateBody(InputStream inputStream) {

        try {
            ObjectMapper mapper = new ObjectMapper();

            // Sizes the buffer from available(). On the ByteArrayInputStream from the wrapper this
            // is the remaining byte count.
            byte[] bytes = new byte[inputStream.available()];
            inputStream.read(bytes);
            String str = new String(bytes);
            JsonNode jsonNode = mapper.readTree(str);
            if (null != jsonNode) {
                // The "statusCode" field decides which of the two field layouts is read.
                Optional<String> statusCode = jsonNode.findValuesAsText("statusCode").stream().findFirst();

                Optional<String> errorCode = jsonNode.findValuesAsText("errorCode").stream().findFirst();

                Optional<String> errorMsg = jsonNode.findValuesAsText("errorMsg").stream().findFirst();


                if (statusCode.isPresent()) {
                    final String statusCodeSuccess = "1";
                    // "1" means success. Any other value gives type "0" plus errorCode and
                    // errorMsg, or OTHER_API_PROVIDER_NO_ERROR_DETAIL for whichever of the two is
                    // missing.
                    if (statusCodeSuccess.equals(statusCode.get())) {
                        return new TraceBaseResult(BaseResultConstants.TYPE_SUCCESS, BaseResultConstants.CODE_SUCCESS, "big data result"
                        );

                    } else {
                        return new TraceBaseResult("0",
                                errorCode.orElseGet(CommonErrorCode.OTHER_API_PROVIDER_NO_ERROR_DETAIL::getCode),
                                errorMsg.orElseGet(CommonErrorCode.OTHER_API_PROVIDER_NO_ERROR_DETAIL::getMsg)
                        );
                    }

                } else {
                    // The second layout uses type, code and msg.
                    Optional<String> type = jsonNode.findValuesAsText("type").stream().findFirst();

                    Optional<String> code = jsonNode.findValuesAsText("code").stream().findFirst();

                    Optional<String> msg = jsonNode.findValuesAsText("msg").stream().findFirst();

                    // A present "code" builds the result, with placeholder text for a missing type
                    // or msg. Without "code" the result is OTHER_API_PROVIDER_NO_ERROR_DETAIL.
                    return code.map(s -> new TraceBaseResult(type.orElse("type don't exists"),
                            s,
                            msg.orElse("msg dont't exists")))
                            .orElseGet(() -> new TraceBaseResult("0",
                                    CommonErrorCode.OTHER_API_PROVIDER_NO_ERROR_DETAIL.getCode(),
                                    CommonErrorCode.OTHER_API_PROVIDER_NO_ERROR_DETAIL.getMsg()));

                }


            }
        } catch (IOException | NullPointerException e) {
            LOGGER.errorWithErrorCode(CommonErrorCode.OTHER_ERROR.getCode(), "trace restTemplate get body error", e);
            return new TraceBaseResult("0",
                    CommonErrorCode.OTHER_ERROR.getCode(),
                    CommonErrorCode.OTHER_ERROR.getMsg()
            );
        }
        // Reached only when readTree returns null.
        return new TraceBaseResult("0",
                CommonErrorCode.OTHER_ERROR.getCode(),
                CommonErrorCode.OTHER_ERROR.getMsg()
        );
    }

    /**
     * Adds the headers only when getCSSpan() returns a span, so calls made outside a traced
     * context go out unchanged.
     */
    private void addHikTracerHeader(HttpRequest request) {
        Span csSpan = HikTraceHolder.getCSSpan();

        if (csSpan != null) {
            request.getHeaders().add("trace_id", csSpan.getTraceId());
            request.getHeaders().add("span_id", csSpan.getSpanId());
            request.getHeaders().add("span_name", csSpan.getName());
        }
    }

    private void finishSuccess() {
        HikTracerSlf4jLog.clientReceiveSucceed();
    }

    /**
     * HikTracerSlf4jLog.clientReceiveFailed takes the message first and the code second, the
     * reverse of this method's parameters.
     */
    private void finishError(String code, String notation) {
        HikTracerSlf4jLog.clientReceiveFailed(notation, code);
    }

    /**
     * The span name is the URI path alone. The query string and host are left out.
     */
    private void clientStartEvent(HttpRequest request) {
        URI uri = request.getURI();
        String spanName = uri.getPath();

        HikTracerSlf4jLog.clientSend(spanName);
    }

    /**
     * A response whose body is a fixed byte array. Status text, raw status, headers and close all
     * go to the wrapped response.
     */
    static class ClientHttpResponseWrapper extends AbstractClientHttpResponse {

        private ClientHttpResponse delegate;

        private byte[] body;

        private HttpStatus statusCode;

        public ClientHttpResponseWrapper(ClientHttpResponse response, byte[] body, HttpStatus statusCode) {
            super();
            this.delegate = response;
            this.body = body;
            this.statusCode = statusCode;
        }

        @Override
        public int getRawStatusCode() throws IOException {
            return this.delegate.getRawStatusCode();
        }

        @Override
        public String getStatusText() throws IOException {
            return this.delegate.getStatusText();
        }

        @Override
        public void close() {
            this.delegate.close();
        }

        /**
         * Each call returns a new stream over the same bytes, so the body can be read any number
         * of times.
         */
        @Override
        public InputStream getBody() {
            return new ByteArrayInputStream(body);
        }

        @Override
        public HttpStatus getStatusCode() throws IOException {
            return this.statusCode;
        }

        @Override
        public HttpHeaders getHeaders() {
            return this.delegate.getHeaders();
        }

    }


}
