/*
 * A generic answer envelope of code, message and payload, with Lombok accessors and equality.
 */
package com.hikvision.ga.common;

import lombok.Data;

/**
 * The answer every service gives: a code ("0" is success), a message and the data.
 */
@Data
public class BaseResult<T> {

    private String code;

    private String msg;

    private T data;

    /**
     * Builds a failure answer with data left null, so callers see only the code and message.
     */
    public static <T> BaseResult<T> error(String code, String msg) {
        BaseResult<T> result = new BaseResult<>();
        result.setCode(code);
        result.setMsg(msg);
        return result;
    }
}
