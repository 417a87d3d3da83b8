/*
 * A BusinessException for refused permissions; the code and message pass to the parent unchanged.
 */
package com.hikvision.ga.common;

/**
 * The caller is not allowed to do what it asked.
 */
public class AuthorizationException extends BusinessException {

    public AuthorizationException(String code, String msg) {
        super(code, msg);
    }
}
