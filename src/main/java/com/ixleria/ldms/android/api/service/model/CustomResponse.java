/*
 * Generic envelope of a server response: meta carries messages and pagination, and result wraps
 * the payload of type V, reached through getResult().getData().
 */
package com.ixleria.ldms.android.api.service.model;

/**
 * The response envelope: {"meta": ..., "result": {"data": ...}}.
 */
public class CustomResponse<V> {
    private Meta meta;
    private Result<V> result;

    public Meta getMeta() {
        return meta;
    }

    public void setMeta(Meta meta) {
        this.meta = meta;
    }

    public Result<V> getResult() {
        return result;
    }

    public void setResult(Result<V> result) {
        this.result = result;
    }
}
