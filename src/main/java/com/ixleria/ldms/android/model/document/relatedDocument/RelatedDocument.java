/*
 * One row of the back references list: the document title, the group it falls under, a link count
 * and its self link.
 */
package com.ixleria.ldms.android.model.document.relatedDocument;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;

/**
 * A row of the back references list; first marks the first row of its group.
 */
public class RelatedDocument implements Serializable {
    private String title;
    private String group;
    private int numberOfLinks;
    private URL self;
    /**
     * Marks the first row of its group. Whoever builds the rows must set it in list order for it
     * to hold.
     */
    private boolean first;

    public RelatedDocument(String title, String group, int numberOfLinks, URL self, boolean first) {
        this.title = title;
        this.group = group;
        this.numberOfLinks = numberOfLinks;
        this.self = self;
        this.first = first;
    }

    public String getTitle() {
        return title;
    }

    public String getGroup() {
        return group;
    }

    public int getNumberOfLinks() {
        return numberOfLinks;
    }

    public URL getSelf() {
        return self;
    }

    public boolean isFirst() {
        return first;
    }
}
