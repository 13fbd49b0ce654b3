package com.ixleria.ldms.android.model.document;

/**
 * A part's counts as the document page script takes them (JSON, counts as text).
 */
public class ShortPartStatistic {
    private String comments;
    private String explanations;
    private String references;

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setExplanations(String explanations) {
        this.explanations = explanations;
    }

    public void setReferences(String references) {
        this.references = references;
    }
}
