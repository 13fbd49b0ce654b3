package com.ixleria.ldms.android.api.service.common;

import com.android.volley.toolbox.StringRequest;

/**
 * Interface implemented by all classes that can cancel corresponding request
 */
public interface HasRequest {
    /**
     * Exposes the underlying Volley StringRequest, for example to cancel it.
     */
    public StringRequest getRequest();
}
