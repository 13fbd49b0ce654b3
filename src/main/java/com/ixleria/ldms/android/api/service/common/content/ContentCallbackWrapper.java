/*
 * Adapts a ServiceCallback<String> to Volley: the response listener stops the loading UI, then
 * passes the raw body to onResult with null meta, without parsing or checking for an empty body.
 * The constructor sets the callback's context and builds the listener, so getResponseListener
 * returns it from construction on.
 */
package com.ixleria.ldms.android.api.service.common.content;

import android.content.Context;

import com.android.volley.Response;
import com.ixleria.ldms.android.api.service.common.CallbackWrapper;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;

public class ContentCallbackWrapper extends CallbackWrapper<String> {
    private Response.Listener<String> responseListener;

    public ContentCallbackWrapper(ServiceCallback<String> serviceCallback, Context context) {
        super(serviceCallback);
        serviceCallback.setContext(context);
        configureResponseListener();
    }

    @Override
    protected void configureResponseListener() {
        responseListener = new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                stopLoading();
                serviceCallback.onResult(result, null);
            }
        };
    }

    public Response.Listener<String> getResponseListener() {
        return responseListener;
    }
}
