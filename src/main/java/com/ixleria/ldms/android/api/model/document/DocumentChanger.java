/*
 * Read-only record of a changing document, with a link to open it; it has no setters.
 */
package com.ixleria.ldms.android.api.model.document;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;

/**
 * A document that changed this one.
 */
public class DocumentChanger implements Serializable {
    private String title;
    /**
     * Both dates are text as sent, not parsed values.
     */
    private String signingDate;
    private String publishDate;
    private String documentNumber;
    /**
     * self is the link used to open the changing document.
     */
    private URL self;

    public String getTitle() {
        return title;
    }

    public String getSigningDate() {
        return signingDate;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public URL getSelf() {
        return self;
    }
}
