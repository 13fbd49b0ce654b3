/*
 * Serializable description of one document publication: its id and date, links to itself, to its
 * structure and to a share target, main content and PDF content, plus lists of enclosures,
 * resolved issues and parts. The three lists start empty, so a freshly built or partly filled
 * object can be iterated without null checks. Each setter stores the list reference exactly as
 * given, however, so passing null makes the matching getter return null.
 */
package com.ixleria.ldms.android.api.model.document;

import com.ixleria.ldms.android.api.model.URL;
import com.ixleria.ldms.android.api.model.home.ItemValue;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DocumentPublication implements Serializable {
    private String id;
    private String date;
    private URL self;
    private Content content;
    /**
     * pdf reuses the same Content type as content, so both are described by one shape.
     */
    private Content pdf;
    private URL structure;
    private URL share;
    private List<Enclosure> enclosures = new ArrayList<>();
    private List<ResolvedIssue> resolvedIssues = new ArrayList<>();
    /**
     * parts reuses the home package's ItemValue type rather than a document-specific one.
     */
    private List<ItemValue> parts = new ArrayList<>();


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public URL getSelf() {
        return self;
    }

    public void setSelf(URL self) {
        this.self = self;
    }

    public Content getContent() {
        return content;
    }

    public void setContent(Content content) {
        this.content = content;
    }

    public Content getPdf() {
        return pdf;
    }

    public void setPdf(Content pdf) {
        this.pdf = pdf;
    }

    public List<Enclosure> getEnclosures() {
        return enclosures;
    }

    public void setEnclosures(List<Enclosure> enclosures) {
        this.enclosures = enclosures;
    }

    public List<ResolvedIssue> getResolvedIssues() {
        return resolvedIssues;
    }

    public void setResolvedIssues(List<ResolvedIssue> resolvedIssues) {
        this.resolvedIssues = resolvedIssues;
    }

    public List<ItemValue> getParts() {
        return parts;
    }

    /**
     * The list is stored by reference, not copied, so later changes the caller makes to it show
     * through getParts.
     */
    public void setParts(List<ItemValue> parts) {
        this.parts = parts;
    }

    public URL getStructure() {
        return structure;
    }

    public void setStructure(URL structure) {
        this.structure = structure;
    }

    public URL getShare() {
        return share;
    }

    public void setShare(URL share) {
        this.share = share;
    }
}
