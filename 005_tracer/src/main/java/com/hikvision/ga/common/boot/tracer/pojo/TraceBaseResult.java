/*
 * Holds a provider's answer, parsed leniently with unknown fields ignored. The facade getters
 * prefer code and msg and fall back to errorCode and errorMsg.
 */
package com.hikvision.ga.common.boot.tracer.pojo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A provider's answer reduced to what the tracer logs. It reads either body shape: code/msg or
 * errorCode/errorMsg.
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class TraceBaseResult {

    private String type;

    private String code;

    private String msg;

    private String errorCode;

    private String errorMsg;

    private Object data;

    public TraceBaseResult(String type, String code, String msg) {
        this.type = type;
        this.code = code;
        this.msg = msg;
    }

    /**
     * JsonIgnore keeps the facade out of serialized output, so it is not written as an extra
     * field.
     */
    @JsonIgnore
    public String getErrorCodeFacade() {
        // For example, a null code with errorCode E1 gives E1, and a set code wins even when
        // errorCode is set too.
        return code != null ? code : errorCode;
    }

    @JsonIgnore
    public String getErrorMsgFacade() {
        return msg != null ? msg : errorMsg;
    }
}
