/*
 * Serializable container for what a document relates to: its publications, changers and part
 * statistics as lists, plus links to back references, explanations and comments. The lists start
 * empty while the links start null, so code reading a partly filled instance can expect empty
 * lists but may find null URLs.
 */
package com.ixleria.ldms.android.api.model.document;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentRelations implements Serializable {

    /**
     * Publications are kept in the order given; nothing here sorts them or picks out a current
     * one.
     */
    private List<DocumentPublication> publications = new ArrayList<>();
    private List<DocumentChanger> changers = new ArrayList<>();
    private URL backReferences;
    private URL explanations;
    private URL comments;
    private List<PartStatistic> partStatistics = new ArrayList<>();

    public List<DocumentPublication> getPublications() {
        return publications;
    }

    /**
     * Stored by reference, not copied; a null argument replaces the empty default.
     */
    public void setPublications(List<DocumentPublication> publications) {
        this.publications = publications;
    }

    public List<DocumentChanger> getChangers() {
        return changers;
    }

    public void setChangers(List<DocumentChanger> changers) {
        this.changers = changers;
    }

    public URL getBackReferences() {
        return backReferences;
    }

    public void setBackReferences(URL backReferences) {
        this.backReferences = backReferences;
    }

    public URL getExplanations() {
        return explanations;
    }

    public void setExplanations(URL explanations) {
        this.explanations = explanations;
    }

    public URL getComments() {
        return comments;
    }

    public void setComments(URL comments) {
        this.comments = comments;
    }

    public List<PartStatistic> getPartStatistics() {
        return partStatistics;
    }

    public void setPartStatistics(List<PartStatistic> partStatistics) {
        this.partStatistics = partStatistics;
    }
}
