/*
 * Holds a Volley string response listener that subclasses create in initResponseListener.
 * getResponseListener returns null until that method has been called.
 */
package com.ixleria.ldms.android.api.service.common;

import com.android.volley.Response;

/**
 * Wrapper for Response.Listener
 */
public abstract class CustomListener {
    protected Response.Listener<String> responseListener;

    public Response.Listener<String> getResponseListener() {
        return responseListener;
    }

    public abstract void initResponseListener();
}
