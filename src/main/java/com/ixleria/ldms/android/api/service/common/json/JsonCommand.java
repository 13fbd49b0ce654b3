/*
 * Produces the Volley request for JSON API calls and routes both response and error through the
 * JsonCallbackWrapper that the Builder attaches. ServiceCaller calls startLoading when loading is
 * wanted, then getRequest, and queues the fresh StringRequest; the parsed result ends at the
 * wrapper's ServiceCallback. The Builder defaults to JSON_OBJECT headers, accepts null headers and
 * params maps, and skips setting params when the map is empty.
 */
package com.ixleria.ldms.android.api.service.common.json;

import android.app.Activity;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.ixleria.ldms.android.api.service.common.Command;
import com.ixleria.ldms.android.api.service.common.HTTPHeadersManager;
import com.ixleria.ldms.android.api.service.common.HasLoading;
import com.ixleria.ldms.android.api.service.common.HasRequest;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.model.CustomResponse;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Sends a Volley string request, parses the body as JSON into the wrapper's response class, and delivers V with Meta.
 * callbackWrapper must be set before startLoading or getRequest.
 */
public class JsonCommand<V> extends Command implements HasRequest, HasLoading {
    /**
     * Base URL of the API: the JVM system property "ldms.api.url", else the default below.
     */
    public static String apiUrl() {
        return System.getProperty("ldms.api.url", "https://matsne.gov.ge/api/");
    }

    private JsonCallbackWrapper<?> callbackWrapper;

    public JsonCallbackWrapper<?> getCallbackWrapper() {
        return callbackWrapper;
    }

    public void setCallbackWrapper(JsonCallbackWrapper<?> callbackWrapper) {
        this.callbackWrapper = callbackWrapper;
    }

    @Override
    public void startLoading(Activity activity, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener) {
        callbackWrapper.startLoading(activity, loadingType, loadingListener);
    }

    @Override
    public StringRequest getRequest() {
        // Each call builds a new request, and every such request is bound to the same wrapper
        // listeners.
        StringRequest stringRequest = new StringRequest(method, uri, callbackWrapper.getResponseListener(), callbackWrapper.getErrorListener()) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The command's headers override Volley's defaults on any shared key.
                Map<String, String> httpHeaders = new HashMap<>(super.getHeaders());
                httpHeaders.putAll(headers);
                return httpHeaders;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();

                // StringRequest's own params may be null, so they are copied only when present;
                // the command's params are added last and win on a clash.
                if (super.getParams() != null) {
                    params.putAll(super.getParams());
                }

                params.putAll(JsonCommand.this.params);
                return params;
            }

            @Override
            protected void deliverResponse(String response) {
                // Hands the body to the listener the wrapper holds at delivery time, which parses
                // it and calls the wrapper's onResult.
                callbackWrapper.getResponseListener().onResponse(response);
            }
        };
        // 15000 ms timeout and no retries, so a slow call reaches the error listener once and
        // VolleyErrorWrapper classifies it as TIMEOUT_ERROR.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return stringRequest;
    }

    public static class Builder<V> {
        private int method = Request.Method.GET;
        /**
         * The base URL is read when the Builder is created, so a later change to the system
         * property affects only builders created after it.
         */
        private String uri = apiUrl();
        private Map<String, String> headers = new HashMap<>();
        private Map<String, String> params = new HashMap<>();
        private JsonCallbackWrapper<?> callbackWrapper;
        private HeaderType headerType = HeaderType.JSON_OBJECT;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, HeaderType headerType) {
            this.context = context;
            this.headerType = headerType;
        }

        public Builder<V> method(int method) {
            this.method = method;
            return this;
        }

        public Builder<V> uriAppend(String uri) {
            // Concatenation with no separator handling: the default base ends in "/", so an
            // appended path that also starts with "/" yields a double slash.
            this.uri += uri;
            return this;
        }

        public Builder<V> uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder<V> headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder<V> params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder<V> callbackWrapper(JsonCallbackWrapper<?> callbackWrapper) {
            this.callbackWrapper = callbackWrapper;
            return this;
        }

        public JsonCommand<V> build() {
            JsonCommand<V> jsonCommand = new JsonCommand<>();
            jsonCommand.setMethod(method);
            if (uri != null) {
                jsonCommand.setUri(uri);
            }
            // Null or empty headers fall back to the HeaderType defaults; a non-empty map replaces
            // those defaults rather than merging with them.
            if (headers != null && headers.size() > 0) {
                jsonCommand.setHeaders(headers);
            } else {
                jsonCommand.setHeaders(HTTPHeadersManager.getHeadersByCommandType(context, headerType));
            }
            // setParams is skipped for a null or empty map, so the command keeps the params it
            // starts with.
            if (params != null && params.size() > 0) {
                jsonCommand.setParams(params);
            }
            // A null wrapper is accepted here and is first used in startLoading or getRequest.
            jsonCommand.setCallbackWrapper(callbackWrapper);
            return jsonCommand;
        }

    }
}
