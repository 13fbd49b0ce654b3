/*
 * Read-only pair of a correction's text and its date.
 */
package com.ixleria.ldms.android.api.model.document;

import java.io.Serializable;

/**
 * A correction made in a publication.
 */
public class ResolvedIssue implements Serializable {
    private String description;
    /**
     * The date is text, not parsed.
     */
    private String date;

    public String getDescription() {
        return description;
    }

    public String getDate() {
        return date;
    }
}
