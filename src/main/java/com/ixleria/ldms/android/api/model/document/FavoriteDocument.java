/*
 * Serializable in-memory form of a saved favorite. It carries the same ids, filename and save date
 * as FavoriteDocumentEntity, but holds the document and its structure as Document and
 * DocumentStructure objects instead of JSON strings.
 */
package com.ixleria.ldms.android.api.model.document;

import java.io.Serializable;
import java.util.Date;

public class FavoriteDocument implements Serializable {
    private String documentId;
    private String publicationId;
    private String filename;
    /**
     * Java serialization of this object also writes document and structure, so their types must be
     * serializable whenever it is serialized.
     */
    private Document document;
    private DocumentStructure structure;
    private Date saveDate;

    public Document getDocument() {
        return document;
    }

    public void setDocument(Document document) {
        this.document = document;
    }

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

    public DocumentStructure getStructure() {
        return structure;
    }

    public void setStructure(DocumentStructure structure) {
        this.structure = structure;
    }

    public Date getSaveDate() {
        return saveDate;
    }

    public void setSaveDate(Date saveDate) {
        this.saveDate = saveDate;
    }
}
