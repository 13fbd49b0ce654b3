/*
 * Read-only description of an attached file.
 */
package com.ixleria.ldms.android.api.model.document;

import java.io.Serializable;

/**
 * A helper file attached to a publication.
 */
public class Enclosure implements Serializable {
    /**
     * href is the file's address; name and description are the labels shown.
     */
    private String href;
    private String name;
    private String description;

    public String getHref() {
        return href;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
