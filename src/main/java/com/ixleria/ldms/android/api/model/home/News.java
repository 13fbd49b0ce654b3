/*
 * Read-only news item; createdDate is the server's text, not a parsed date.
 */
package com.ixleria.ldms.android.api.model.home;

import java.io.Serializable;

/**
 * A news item; text is HTML.
 */
public class News implements Serializable {
    private String title;
    private String text;
    private String createdDate;

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public String getCreatedDate() {
        return createdDate;
    }
}
