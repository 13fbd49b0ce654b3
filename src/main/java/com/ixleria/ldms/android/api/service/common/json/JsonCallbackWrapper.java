/*
 * Connects a ServiceCallback<V> to a JsonResponseListener that parses each body into clazz. When
 * parsed data arrives, the loading UI is stopped first. A null result, which the listener reports
 * for missing, malformed or result-less bodies, then becomes a SERVER_ERROR ServiceException with
 * an empty message, and any other result goes to onResult along with its Meta.
 */
package com.ixleria.ldms.android.api.service.common.json;

import android.content.Context;

import com.android.volley.Response;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.common.CallbackWrapper;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.CustomResponse;
import com.ixleria.ldms.android.api.service.model.Meta;

public class JsonCallbackWrapper<V> extends CallbackWrapper<V> {
    private Class<? extends CustomResponse<V>> clazz;
    private JsonResponseListener<V> jsonResponseListener;

    public JsonCallbackWrapper(ServiceCallback<V> serviceCallback, Class<? extends CustomResponse<V>> clazz, Context context) {
        super(serviceCallback);
        // The context is set on the callback before the listener exists, so it is already in place
        // when any response arrives.
        serviceCallback.setContext(context);
        this.clazz = clazz;
        configureResponseListener();
    }

    @Override
    public void configureResponseListener() {
        jsonResponseListener = new JsonResponseListener<V>(clazz) {
            @Override
            public void onResult(V result, Meta meta) {
                stopLoading();
                if (result == null) {
                    serviceCallback.onError(new ServiceException(ServiceErrorCode.SERVER_ERROR, ""));
                } else {
                    serviceCallback.onResult(result, meta);
                }
            }
        };
    }

    public Response.Listener<String> getResponseListener() {
        return jsonResponseListener.getResponseListener();
    }
}
