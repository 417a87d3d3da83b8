/*
 * A runtime exception that carries a code for the caller beside its message; getMsg mirrors
 * getMessage so it reads like BaseResult.
 */
package com.hikvision.ga.common;

import lombok.Getter;

/**
 * A failure with the code and message that go back to the caller.
 */
@Getter
public class BusinessException extends RuntimeException {

    private final String code;

    public BusinessException(String code, String msg) {
        // Passes a null cause, so getCause stays null for exceptions built this way.
        this(code, msg, null);
    }

    public BusinessException(String code, String msg, Throwable cause) {
        super(msg, cause);
        this.code = code;
    }

    public String getMsg() {
        return getMessage();
    }
}
