// Stand-in for the Google Analytics v3 SDK (not served by Maven Central; no analytics service here): the default exception description.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Collection;

/**
 * Describes an exception by its root cause's class, where it was thrown and the thread name.
 */
public class StandardExceptionParser implements ExceptionParser {

    public StandardExceptionParser(Context context, Collection<String> additionalPackages) {
    }

    @Override
    public String getDescription(String threadName, Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        StackTraceElement[] trace = cause.getStackTrace();
        return cause.getClass().getSimpleName()
                + (trace.length > 0 ? " (@" + trace[0] + ")" : "") + " {" + threadName + "}";
    }
}
