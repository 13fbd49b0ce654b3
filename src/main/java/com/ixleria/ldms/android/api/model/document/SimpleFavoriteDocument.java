/*
 * Mutable holder that the app fills through its setters when a favourite is saved.
 */
package com.ixleria.ldms.android.api.model.document;

import java.io.Serializable;
import java.util.Date;

/**
 * A saved favourite publication with the document fields the favourites list shows. Built by the
 * app, never sent.
 */
public class SimpleFavoriteDocument implements Serializable {
    /**
     * documentId and publicationId together identify which publication of which document was
     * saved.
     */
    private String documentId;
    private String publicationId;
    /**
     * filename names the locally stored copy of the publication.
     */
    private String filename;
    /**
     * saveDate is a mutable Date stored by reference, so changing the passed object later also
     * changes this field.
     */
    private Date saveDate;
    /**
     * These fields copy the document's own title, type, issuer and number so the list can show
     * them without loading the document.
     */
    private String title;
    private String type;
    private String issuer;
    private String number;
    /**
     * signingDate stays text as the server sent it, unlike saveDate, which is a Date.
     */
    private String signingDate;

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getPublicationId() {
        return publicationId;
    }

    public void setPublicationId(String publicationId) {
        this.publicationId = publicationId;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public Date getSaveDate() {
        return saveDate;
    }

    public void setSaveDate(Date saveDate) {
        this.saveDate = saveDate;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getSigningDate() {
        return signingDate;
    }

    public void setSigningDate(String signingDate) {
        this.signingDate = signingDate;
    }
}
