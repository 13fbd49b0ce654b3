// Stand-in for the Google Analytics v3 SDK (not served by Maven Central; no analytics service here): reports uncaught exceptions.
package com.google.analytics.tracking.android;

import android.content.Context;

/**
 * An uncaught-exception handler that sends a fatal exception hit and then passes the exception on
 * to the handler it replaces. Like the library, it is active only once installed with
 * Thread.setDefaultUncaughtExceptionHandler.
 */
public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Tracker tracker;
    private final Thread.UncaughtExceptionHandler originalHandler;
    private ExceptionParser exceptionParser;

    public ExceptionReporter(Tracker tracker, ServiceManager serviceManager,
                             Thread.UncaughtExceptionHandler originalHandler, Context context) {
        this.tracker = tracker;
        this.originalHandler = originalHandler;
        this.exceptionParser = new StandardExceptionParser(context, null);
    }

    public void setExceptionParser(ExceptionParser exceptionParser) {
        this.exceptionParser = exceptionParser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        tracker.send(MapBuilder.createException(
                exceptionParser.getDescription(thread.getName(), throwable), true).build());
        if (originalHandler != null) {
            originalHandler.uncaughtException(thread, throwable);
        }
    }
}
