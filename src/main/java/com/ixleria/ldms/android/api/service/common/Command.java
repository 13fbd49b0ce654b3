package com.ixleria.ldms.android.api.service.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the request commands: HTTP method, URI, headers and parameters, filled by the
 * commands' Builders.
 */
public abstract class Command {

    /**
     * Kind of content a command asks for; HTTPHeadersManager picks the headers by it.
     */
    public enum HeaderType {
        HTML_CONTENT, PDF_CONTENT, JSON_OBJECT
    }

    protected int method;
    protected String uri;
    protected Map<String, String> headers = new HashMap<>();
    protected Map<String, String> params = new HashMap<>();

    public void setMethod(int method) {
        this.method = method;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }
}
