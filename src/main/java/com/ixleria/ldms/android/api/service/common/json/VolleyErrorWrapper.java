/*
 * Classifies a VolleyError into a ServiceErrorCode and packs it into a ServiceException along with
 * the error message and the raw response body. The subclass checks run in a fixed order, and for
 * auth and server errors the HTTP status, when present, refines the code.
 */
package com.ixleria.ldms.android.api.service.common.json;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;

import java.net.HttpURLConnection;

public class VolleyErrorWrapper {

    public static ServiceException getServiceException(VolleyError volleyError) {
        ServiceException serviceException = new ServiceException(volleyError);

        // Remains UNKNOWN_ERROR for any VolleyError that matches none of the checks below,
        // including a plain VolleyError.
        ServiceErrorCode serviceErrorCode = ServiceErrorCode.UNKNOWN_ERROR;
        if (volleyError instanceof TimeoutError) {
            serviceErrorCode = ServiceErrorCode.TIMEOUT_ERROR;
        } else if (volleyError instanceof  AuthFailureError) {
            serviceErrorCode = getCodeFromNetworkResponse(volleyError.networkResponse, ServiceErrorCode.AUTH_FAILURE_ERROR);
        } else if (volleyError instanceof NetworkError) {
            serviceErrorCode = ServiceErrorCode.NETWORK_ERROR;
        } else if (volleyError instanceof ServerError) {
            serviceErrorCode = getCodeFromNetworkResponse(volleyError.networkResponse, ServiceErrorCode.SERVER_ERROR);
        } else if (volleyError instanceof ParseError) {
            serviceErrorCode = ServiceErrorCode.PARSE_ERROR;
        }

        serviceException.setCode(serviceErrorCode);
        serviceException.setErrorMessage(volleyError.getMessage());
        serviceException.setErrorData(getVolleyErrorData(volleyError));
        return serviceException;
    }

    private static ServiceErrorCode getCodeFromNetworkResponse(NetworkResponse networkResponse, ServiceErrorCode defaultErrorCode) {
        ServiceErrorCode serviceErrorCode = defaultErrorCode;
        if (networkResponse != null) {
            // Any status of 500 or above gives SERVER_ERROR, even under an AuthFailureError. For
            // example, 503 gives SERVER_ERROR and 401 gives UNAUTHORIZED, while 400 keeps the
            // default passed in: AUTH_FAILURE_ERROR or SERVER_ERROR, depending on the caller.
            if(networkResponse.statusCode >= 500) {
                serviceErrorCode = ServiceErrorCode.SERVER_ERROR;
            } else {
                switch (networkResponse.statusCode) {
                    case HttpURLConnection.HTTP_UNAUTHORIZED:
                        serviceErrorCode = ServiceErrorCode.UNAUTHORIZED;
                        break;
                    case HttpURLConnection.HTTP_FORBIDDEN:
                        serviceErrorCode = ServiceErrorCode.FORBIDDEN;
                        break;
                    case HttpURLConnection.HTTP_NOT_ACCEPTABLE:
                        serviceErrorCode = ServiceErrorCode.NOT_ACCEPTABLE;
                        break;
                    case HttpURLConnection.HTTP_NOT_FOUND:
                        serviceErrorCode = ServiceErrorCode.NOT_FOUND;
                        break;
                }
            }
        }
        return serviceErrorCode;
    }

    private static String getVolleyErrorData(VolleyError error) {
        String json = null;
        if(error.networkResponse != null && error.networkResponse.data != null) {
            // Decodes the body with the platform default charset, which is UTF-8 on Android; a
            // missing response or body leaves the error data null.
            json = new String(error.networkResponse.data);
        }
        return json;
    }
}
