package com.ixleria.ldms.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast shown right away on construction, from any thread (posted to the UI thread). titleRes is
 * a string resource shown above the message, or -1 / 0 for none; longDuration false gives a short
 * toast (long by default).
 */
public class CustomToast {

    public CustomToast(Context context, int messageRes) {
        this(context, -1, context.getString(messageRes), true);
    }

    public CustomToast(Context context, String message) {
        this(context, -1, message, true);
    }

    public CustomToast(Context context, int titleRes, int messageRes) {
        this(context, titleRes, context.getString(messageRes), true);
    }

    public CustomToast(Context context, int titleRes, int messageRes, boolean longDuration) {
        this(context, titleRes, context.getString(messageRes), longDuration);
    }

    public CustomToast(Context context, int titleRes, String message) {
        this(context, titleRes, message, true);
    }

    private CustomToast(final Context context, int titleRes, String message, final boolean longDuration) {
        final String text = titleRes > 0 ? context.getString(titleRes) + "\n" + message : message;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }
}
