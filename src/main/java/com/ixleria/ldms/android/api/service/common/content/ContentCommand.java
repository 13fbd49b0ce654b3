/*
 * Builds a Volley StringRequest whose body is delivered as an unparsed string through a
 * ContentCallbackWrapper. The Builder fills in method, URI, headers and params, falling back to
 * the HTTPHeadersManager header set for the chosen HeaderType. ServiceCaller runs the finished
 * command by calling startLoading and then getRequest. Both of these go through the wrapper the
 * Builder attached, so contentCallbackWrapper must be set before either is called.
 */
package com.ixleria.ldms.android.api.service.common.content;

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
import com.ixleria.ldms.android.api.service.common.json.JsonCommand;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.util.HashMap;
import java.util.Map;

public class ContentCommand extends Command implements HasRequest, HasLoading {
    private ContentCallbackWrapper contentCallbackWrapper;

    @Override
    public void startLoading(Activity activity, ScreenLocker.LoadingType loadingType, LoadingListener loadingListener) {
        contentCallbackWrapper.startLoading(activity, loadingType, loadingListener);
    }

    @Override
    public StringRequest getRequest() {
        // Each call builds a new request, and every such request shares the same wrapper
        // listeners.
        StringRequest stringRequest = new StringRequest(method, uri,
                contentCallbackWrapper.getResponseListener(), contentCallbackWrapper.getErrorListener()) {

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                // The command's headers are copied over Volley's defaults, so on a shared key the
                // command's value wins.
                Map<String, String> httpHeaders = new HashMap<>(super.getHeaders());
                httpHeaders.putAll(headers);
                return httpHeaders;
            }

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                // StringRequest's own params can be null, so an empty map stands in for them; the
                // command's params are layered on top and win on a clash.
                Map<String, String> params = new HashMap<>((super.getParams() != null ? super.getParams() : new HashMap<String, String>()));
                params.putAll(ContentCommand.this.params);
                return params;
            }
        };
        // 15000 ms timeout with 0 retries, so a slow request fails once as a TimeoutError and is
        // not sent again.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        return stringRequest;
    }

    public ContentCallbackWrapper getContentCallbackWrapper() {
        return contentCallbackWrapper;
    }

    public void setContentCallbackWrapper(ContentCallbackWrapper contentCallbackWrapper) {
        this.contentCallbackWrapper = contentCallbackWrapper;
    }

    public static class Builder {
        private int method = Request.Method.GET;
        /**
         * Read when the Builder is created; uriAppend adds to this base and uri replaces it.
         */
        private String uri = JsonCommand.apiUrl();
        private Map<String, String> headers = new HashMap<>();
        private Map<String, String> params = new HashMap<>();
        private ContentCallbackWrapper contentCallbackWrapper;
        /**
         * Selects the HTTPHeadersManager header set that build() uses when no headers were
         * supplied.
         */
        private HeaderType headerType = HeaderType.HTML_CONTENT;
        private Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder(Context context, HeaderType headerType) {
            this.context = context;
            this.headerType = headerType;
        }

        public Builder method(int method) {
            this.method = method;
            return this;
        }

        public Builder uriAppend(String uri) {
            // Plain string concatenation onto the current URI, so after uri(x) it appends to x;
            // with a null URI the result begins with the text "null".
            this.uri += uri;
            return this;
        }

        public Builder uri(String uri) {
            this.uri = uri;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        public Builder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public Builder contentCallbackWrapper(ContentCallbackWrapper contentCallbackWrapper) {
            this.contentCallbackWrapper = contentCallbackWrapper;
            return this;
        }

        public ContentCommand build() {
            ContentCommand contentCommand = new ContentCommand();
            contentCommand.setMethod(method);
            // A null URI skips setUri, so the command keeps the URI that Command starts with.
            if (uri != null) {
                contentCommand.setUri(uri);
            }
            // An empty map falls back to the HeaderType defaults, and a non-empty map replaces
            // them rather than merging; a map set to null through headers() throws
            // NullPointerException here.
            if (headers.size() > 0) {
                contentCommand.setHeaders(headers);
            } else {
                contentCommand.setHeaders(HTTPHeadersManager.getHeadersByCommandType(context, headerType));
            }
            contentCommand.setParams(params);
            contentCommand.setContentCallbackWrapper(contentCallbackWrapper);
            return contentCommand;
        }

    }
}
