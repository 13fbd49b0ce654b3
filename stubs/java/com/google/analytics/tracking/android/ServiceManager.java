// Stand-in for the Google Analytics v3 SDK (not served by Maven Central; no analytics service here): the hit dispatcher type.
package com.google.analytics.tracking.android;

/**
 * Dispatches stored hits; this stand-in stores none.
 */
public interface ServiceManager {
}
