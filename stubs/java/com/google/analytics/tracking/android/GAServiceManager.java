// Stand-in for the Google Analytics v3 SDK (not served by Maven Central; no analytics service here): the hit dispatcher.
package com.google.analytics.tracking.android;

/**
 * The app's one {@link ServiceManager}.
 */
public class GAServiceManager implements ServiceManager {
    private static final GAServiceManager INSTANCE = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return INSTANCE;
    }
}
