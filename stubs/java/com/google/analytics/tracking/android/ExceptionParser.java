// Stand-in for the Google Analytics v3 SDK (not served by Maven Central; no analytics service here): describes an exception.
package com.google.analytics.tracking.android;

/**
 * Turns an uncaught exception into the description sent with the exception hit.
 */
public interface ExceptionParser {
    String getDescription(String threadName, Throwable t);
}
