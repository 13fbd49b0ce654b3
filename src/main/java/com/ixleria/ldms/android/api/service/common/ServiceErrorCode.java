/*
 * Names the error categories carried by ServiceException, each with a fixed numeric code read
 * through getCode(); ServiceCaller and VolleyErrorWrapper choose among these when they build an
 * exception.
 */
package com.ixleria.ldms.android.api.service.common;

public enum ServiceErrorCode {
    TIMEOUT_ERROR(1000),
    SERVER_ERROR(1001),
    NETWORK_ERROR(1010),
    PARSE_ERROR(1011),
    UNKNOWN_ERROR(1100),
    UNAUTHORIZED(1101),
    FORBIDDEN(1110),
    NOT_ACCEPTABLE(1111),
    NOT_FOUND(10000),
    AUTH_FAILURE_ERROR(2222),
    MESSAGE_CODE_LANGUAGE_NOT_AVAILABLE(201),
    MESSAGE_CODE_CANT_VIEW_PUBLICATION(202);

    private int code;

    ServiceErrorCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
