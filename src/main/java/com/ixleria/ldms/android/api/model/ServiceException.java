package com.ixleria.ldms.android.api.model;

import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;

/**
 * Error handed to service callbacks: an app error code (null when the failure has none), a message
 * and the raw body of the error response, if there was one. Unchecked.
 */
public class ServiceException extends RuntimeException {
    private ServiceErrorCode code;
    private String errorMessage;
    private String errorData;

    public ServiceException(ServiceErrorCode code, String errorMessage) {
        super(errorMessage);
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public ServiceException(String errorMessage, Throwable cause) {
        super(errorMessage, cause);
        this.errorMessage = errorMessage;
    }

    public ServiceException(Throwable cause) {
        super(cause);
        this.errorMessage = cause.getMessage();
    }

    public ServiceErrorCode getCode() {
        return code;
    }

    public void setCode(ServiceErrorCode code) {
        this.code = code;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorData() {
        return errorData;
    }

    public void setErrorData(String errorData) {
        this.errorData = errorData;
    }
}
