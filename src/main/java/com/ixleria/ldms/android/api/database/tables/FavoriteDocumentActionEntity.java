/*
 * ActiveAndroid model saved to the FavoriteAction table, where each row records one favorite
 * change for a document and publication: which action was taken and when. Each field maps to the
 * column named in its @Column annotation, so changing those names changes the stored schema rather
 * than just the Java code.
 */
package com.ixleria.ldms.android.api.database.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "FavoriteAction")
public class FavoriteDocumentActionEntity extends Model {
    /**
     * ADD and REMOVE are the expected values for the action column, but setAction accepts any
     * string and does not check against them.
     */
    public static final String ADD = "ADD";
    public static final String REMOVE = "REMOVE";

    @Column(name = "documentId")
    private String documentId;
    @Column(name = "publicationId")
    private String publicationId;
    @Column(name = "action")
    private String action;
    /**
     * A plain long with no unit enforced here, unlike the Date saveDate kept by
     * FavoriteDocumentEntity.
     */
    @Column(name = "actionTime")
    private long actionTime;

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

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public long getActionTime() {
        return actionTime;
    }

    public void setActionTime(long actionTime) {
        this.actionTime = actionTime;
    }
}
