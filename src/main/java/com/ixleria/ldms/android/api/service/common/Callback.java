/*
 * Receives the outcome of a request: onResult gets the decoded payload together with the response
 * Meta, and onError gets a ServiceException.
 */
package com.ixleria.ldms.android.api.service.common;

import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.model.Meta;

/**
 * Callback interface
 */
public interface Callback<T> {

    void onResult(T result, Meta meta);

    void onError(ServiceException exception);
}
