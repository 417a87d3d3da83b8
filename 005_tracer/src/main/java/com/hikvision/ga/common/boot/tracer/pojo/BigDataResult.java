/*
 * A plain Lombok data holder for a status code and error fields; it holds no success check itself.
 */
package com.hikvision.ga.common.boot.tracer.pojo;

import lombok.Data;

/**
 * The answer shape of big-data providers: statusCode "1" is success, else errorCode and errorMsg
 * tell the failure.
 */
@Data
public class BigDataResult {

    private String statusCode;

    private String errorCode;

    private String errorMsg;
}
