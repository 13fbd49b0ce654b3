/*
 * Shows a service error as a toast titled with the error-message string, keeping the activity and
 * exception until show is called.
 */
package com.ixleria.ldms.android.utils;

import android.app.Activity;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;

public class ErrorAlert {
    private ServiceException ex;
    private Activity activity;

    public ErrorAlert(Activity activity, ServiceException ex) {
        this.activity = activity;
        this.ex = ex;
    }

    /**
     * Does nothing without an activity. Timeout, server and not-found codes put the server-error
     * text above the code line; every other code shows only the code line.
     */
    public void show() {
        if (activity != null) {
            switch (ex.getCode()) {
                case TIMEOUT_ERROR:
                case SERVER_ERROR:
                case NOT_FOUND:
                    new CustomToast(activity,
                            R.string.error_message_title,
                            getErrorMessage(ex.getCode(), R.string.server_error));
                    break;
                default:
                    new CustomToast(activity,
                            R.string.error_message_title,
                            getErrorMessage(ex.getCode(), -1));
                    break;
            }
        }
    }

    private String getErrorMessage(ServiceErrorCode errorCode, int resId) {
        if (errorCode == null) {
            errorCode = ServiceErrorCode.UNKNOWN_ERROR;
        }

        // With resId -1 the message begins with an empty string, so it reads as a newline, the
        // error_code text, then ":    [ " plus the numeric code and " ]".
        return (resId != -1?activity.getResources().getString(resId):"") +
                "\n" + activity.getResources().getString(R.string.error_code) +
                ":    [ " + errorCode.getCode() + " ]";
    }
}
