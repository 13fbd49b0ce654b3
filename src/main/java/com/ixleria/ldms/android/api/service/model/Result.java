/*
 * Wraps one payload of type V, which CustomResponse reaches by getResult().getData().
 */
package com.ixleria.ldms.android.api.service.model;

/**
 * Holds a response's payload.
 */
public class Result<V> {
    private V data;

    public V getData() {
        return data;
    }

    public void setData(V data) {
        this.data = data;
    }
}
