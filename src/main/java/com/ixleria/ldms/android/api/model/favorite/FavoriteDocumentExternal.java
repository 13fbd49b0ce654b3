package com.ixleria.ldms.android.api.model.favorite;

/**
 * A favourite as the server keeps it: the document id and when it was last checked.
 */
public class FavoriteDocumentExternal {
    private String documentId;
    private String lastChecked;

    public String getDocumentId() {
        return documentId;
    }

    public String getLastChecked() {
        return lastChecked;
    }
}
