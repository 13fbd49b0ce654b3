package com.ixleria.ldms.android.api.model.home;

import java.io.Serializable;

/**
 * A kind of paid service, e.g. ONE_DOC.
 */
public class ServiceType implements Serializable {
    private String key;
    private String title;

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }
}
