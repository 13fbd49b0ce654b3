/*
 * Read-only home page entry; it carries the same fields as a search hit but without highlight
 * snippets.
 */
package com.ixleria.ldms.android.api.model.home;

import java.io.Serializable;

/**
 * A newly published document on the home page. state is "active", "inactive" or "expired".
 */
public class HomeDocument implements Serializable {
    private String id;
    private String title;
    private String type;
    private String issuer;
    private String number;
    /**
     * The date is kept as the server's text.
     */
    private String signingDate;
    /**
     * state is a plain string, so callers compare it as text.
     */
    private String state;

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getIssuer() {
        return issuer;
    }

    public String getNumber() {
        return number;
    }

    public String getSigningDate() {
        return signingDate;
    }

    public String getState() {
        return state;
    }
}
