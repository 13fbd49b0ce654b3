/*
 * Plain persistent fields with accessors; ActiveAndroid maps each annotated field to the column
 * named in its annotation.
 */
package com.ixleria.ldms.android.api.database.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * ActiveAndroid table "AdditionalInfo": the cached conditions or search instructions page, one row
 * per type (AdditionalInfoType name).
 */
@Table(name = "AdditionalInfo")
public class AdditionalInfoEntity extends Model {
    /**
     * type has a setter but no getter, so it is written here but never read back through this
     * class.
     */
    @Column(name = "type")
    private String type;
    @Column(name = "title")
    private String title;
    @Column(name = "body")
    private String body;
    /**
     * The language of the stored text is kept per row beside the type.
     */
    @Column(name = "language")
    private String language;
    /**
     * changed is held as text, not as a Date, so it is stored and compared exactly as it arrived.
     */
    @Column(name = "changed")
    private String changed;

    public void setType(String type) {
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getChanged() {
        return changed;
    }

    public void setChanged(String changed) {
        this.changed = changed;
    }
}
