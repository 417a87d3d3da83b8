/*
 * A BusinessException that also holds an arbitrary payload, exposed through a Lombok getter.
 */
package com.hikvision.ga.common;

import lombok.Getter;

/**
 * A business failure that also carries the data the provider answered with.
 */
@Getter
public class BusinessDataException extends BusinessException {

    /**
     * Transient, so Java serialization of the exception drops the payload.
     */
    private final transient Object data;

    public BusinessDataException(String code, String msg, Object data) {
        super(code, msg);
        this.data = data;
    }
}
