package com.ixleria.ldms.android.api.model.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of search hits and the total hit count.
 */
public class DocumentSearchResultWrapper implements Serializable {
    private String totalCount;
    private List<DocumentSearchResult> documents = new ArrayList<>();

    public String getTotalCount() {
        return totalCount;
    }

    public List<DocumentSearchResult> getDocuments() {
        return documents;
    }
}
