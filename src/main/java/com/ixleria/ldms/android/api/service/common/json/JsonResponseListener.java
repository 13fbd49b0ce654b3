package com.ixleria.ldms.android.api.service.common.json;

import android.util.Log;

import com.android.volley.Response;
import com.ixleria.ldms.android.api.model.VoidResponse;
import com.ixleria.ldms.android.api.service.common.CustomListener;
import com.ixleria.ldms.android.api.service.model.CustomResponse;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.api.service.model.Result;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

/**
 * Parses a response body into a CustomResponse of type clazz and passes its data and meta to
 * onResult. Null or empty bodies, bodies without a result and parse failures report
 * onResult(null, null).
 */
public abstract class JsonResponseListener<V> extends CustomListener {
    private Class<? extends CustomResponse<V>> clazz;
    private Gson gson = new Gson();

    public JsonResponseListener(Class<? extends CustomResponse<V>> clazz) {
        this.clazz = clazz;
        initResponseListener();
    }

    @Override
    public void initResponseListener() {
        responseListener = new Response.Listener<String>() {
            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(String result) {
                Log.i("JsonResponse", String.valueOf(result));

                try {
                    if (result != null) {
                        CustomResponse customResponse;
                        // For VoidResponse the body is never parsed. An empty Meta and a Void data
                        // object are built, so callers still get a non-null result.
                        if (VoidResponse.class.equals(clazz)) {
                            VoidResponse voidResponse = new VoidResponse();
                            customResponse = voidResponse;
                            Result<com.ixleria.ldms.android.api.model.Void> voidResult = new Result<>();
                            voidResult.setData(new com.ixleria.ldms.android.api.model.Void());
                            voidResponse.setMeta(new Meta());
                            voidResponse.setResult(voidResult);
                        } else {
                            // String to CustomResponse
                            customResponse = gson.fromJson(result, clazz);
                        }

                        // An empty body or one without a result reports onResult(null, null).
                        if (customResponse != null && customResponse.getResult() != null) {
                            // This cast is unchecked, so V must match the data type that the response class
                            // declares.
                            onResult((V) customResponse.getResult().getData(), customResponse.getMeta());
                        } else {
                            onResult(null, null);
                        }
                    } else {
                        onResult(null, null);
                        Log.e("LDMS", "Response was null");
                    }
                } catch (UnsupportedOperationException e) {
                    onResult(null, null);
                    Log.e("LDMS", "UnsupportedEncodingException", e);
                } catch (JsonSyntaxException jse) {
                    onResult(null, null);
                    Log.e("LDMS", "JsonSyntaxException", jse);
                }
            }
        };
    }

    @Override
    public Response.Listener<String> getResponseListener() {
        return responseListener;
    }

    public abstract void onResult(V result, Meta meta);
}
