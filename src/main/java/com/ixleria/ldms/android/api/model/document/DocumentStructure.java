/*
 * Recursive tree node: each child is another DocumentStructure, so the whole table of contents
 * hangs from one root.
 */
package com.ixleria.ldms.android.api.model.document;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of a publication's contents tree.
 */
public class DocumentStructure implements Serializable {
    private String partId;
    private String title;
    /**
     * A leaf keeps the empty list, so walking the tree needs no null checks.
     */
    private List<DocumentStructure> children = new ArrayList<>();

    public String getPartId() {
        return partId;
    }

    public String getTitle() {
        return title;
    }

    public List<DocumentStructure> getChildren() {
        return children;
    }
}
