/*
 * Turns a Volley error callback into a ServiceException through VolleyErrorWrapper and hands it to
 * the subclass's onError. The single Volley listener is created in the constructor, before any
 * subclass code runs, and getErrorListener returns that same instance.
 */
package com.ixleria.ldms.android.api.service.common.json;

import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixleria.ldms.android.api.model.ServiceException;

public abstract class ServiceErrorListener {
    private Response.ErrorListener errorListener;

    public ServiceErrorListener() {
        initErrorListener();
    }

    private void initErrorListener() {
        errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("ServiceErrorListener", error.getMessage(), error);

                ServiceException serviceException = VolleyErrorWrapper.getServiceException(error);
                onError(serviceException);
            }
        };
    }

    public Response.ErrorListener getErrorListener() {
        return errorListener;
    }

    public abstract void onError(ServiceException error);
}
