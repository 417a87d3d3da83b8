/*
 * Fixed code and message pairs for common failures; callers read getCode and getMsg to fill a
 * BusinessException or a BaseResult.
 */
package com.hikvision.ga.common;

/**
 * Error codes shared by the parts.
 */
public enum CommonErrorCode {

    SYSTEM_COMMON_ERROR("0x00000001", "system error"),
    /**
     * BicRestTemplate takes only this code and sends its own message, which names the service id
     * that has no address.
     */
    RESOURCE_CONFIG_PROPERTIES("0x00000002", "config.properties could not be read"),
    SERVICE_COMMON_ERROR("0x00000003", "service error"),
    OTHER_ERROR("0x00000004", "unknown error"),
    /**
     * One of the common codes the parts can send back to a caller.
     */
    OTHER_ERROR_CONSUL_NO_AVAILABLE_SERVER("0x00000005", "no available server answered the call"),
    OTHER_API_PROVIDER_NO_ERROR_DETAIL("0x00000006", "the API provider gave no error detail");

    private final String code;

    private final String msg;

    CommonErrorCode(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
