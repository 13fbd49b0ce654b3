/*
 * Read-only search hit shown in result lists; fields are filled only from the server's response.
 */
package com.ixleria.ldms.android.api.model.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One search hit. state is "active", "inactive" or "expired"; highlight holds HTML snippets.
 */
public class DocumentSearchResult implements Serializable {
    private String id;
    private String title;
    private String type;
    private String issuer;
    private String number;
    private String signingDate;
    /**
     * state is plain text, so callers compare it as a string.
     */
    private String state;
    /**
     * highlight starts empty, so a hit without snippets yields an empty list rather than null.
     */
    private List<String> highlight = new ArrayList<>();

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

    public List<String> getHighlight() {
        return highlight;
    }
}
