/*
 * Base for request callbacks: it sends results to the abstract onResponse and shows errors as an
 * alert. When the result is a Document and a context is set, the result first goes through
 * DocumentErrorHandler and then a ConnectionChecker. In that case onResponse runs only from the
 * checker's success callback. On that path the context is cast to Activity.
 */
package com.ixleria.ldms.android.api.service.common;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.ConnectionChecker;
import com.ixleria.ldms.android.utils.DocumentErrorHandler;
import com.ixleria.ldms.android.utils.ErrorAlert;

/**
 * Class that wrapps and redirects requests that were made by {@link com.android.volley.toolbox.StringRequest} extension back to callers
 */
public abstract class ServiceCallback<T> implements Callback<T> {

    private Context context;

    public ServiceCallback() {
    }

    public ServiceCallback(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void onResult(final T result, final Meta meta) {
        // Results that are not Documents, and callbacks with no context, skip all checks and are
        // delivered at once.
        if (context == null || !(result instanceof Document)) {
            onResponse(result, meta);
            return;
        }

        // If the context is not an Activity, this cast throws ClassCastException, unlike in
        // onError, which catches it.
        DocumentErrorHandler.handleDocumentErrors((Activity) context,
                (Document) result, meta, new DocumentErrorHandler.DocumentErrorCallback() {
            @Override
            public void onHandledErrors(final Document document) {
                new ConnectionChecker.Builder((Activity) context)
                        .callBack(new ConnectionChecker.CallBack() {
                            @Override
                            public void onSuccess() {
                                // The Document from the handler is cast back to T without a type
                                // check.
                                onResponse((T) document, meta);
                            }
                        })
                        .build();
            }
        });
    }

    @Override
    public void onError(ServiceException exception) {
        try { // if activity is set show alert dialog
            new ErrorAlert((Activity) context, exception).show();
        } catch (ClassCastException | NullPointerException ex) {
            // no dialog is shown when the context is not an activity or is not set
        }
        // Logs the error whether or not an alert could be shown, using the exception's error
        // message as the log text.
        Log.e("ServiceCallBack", exception.getErrorMessage(), exception);
    }

    public abstract void onResponse(T result, Meta meta);
}
