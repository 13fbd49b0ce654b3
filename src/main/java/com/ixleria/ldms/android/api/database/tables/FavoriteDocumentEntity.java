/*
 * ActiveAndroid model saved to the Favorite table that keeps a saved document locally: its ids, a
 * filename, the document and its structure as JSON text, and a save date. It mirrors
 * FavoriteDocument, which holds the same data as parsed Document and DocumentStructure objects.
 * This class does no conversion itself, so turning the JSON into objects or back must happen
 * elsewhere.
 */
package com.ixleria.ldms.android.api.database.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

@Table(name = "Favorite")
public class FavoriteDocumentEntity extends Model {
    @Column(name = "documentId")
    private String documentId;
    @Column(name = "publicationId")
    private String publicationId;
    @Column(name = "filename")
    private String filename;
    /**
     * The field name differs from its column: the value is stored in the document column, which is
     * the name raw queries must use.
     */
    @Column(name = "document")
    private String documentJson;
    /**
     * Likewise stored in the structure column, not under the name structureJson.
     */
    @Column(name = "structure")
    private String structureJson;
    /**
     * A Date column, so ActiveAndroid's type serializer converts it when rows are saved and
     * loaded.
     */
    @Column(name = "saveDate")
    private Date saveDate;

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

    public String getDocumentJson() {
        return documentJson;
    }

    public void setDocumentJson(String documentJson) {
        this.documentJson = documentJson;
    }

    public String getStructureJson() {
        return structureJson;
    }

    public void setStructureJson(String structureJson) {
        this.structureJson = structureJson;
    }

    public Date getSaveDate() {
        return saveDate;
    }

    public void setSaveDate(Date saveDate) {
        this.saveDate = saveDate;
    }
}
