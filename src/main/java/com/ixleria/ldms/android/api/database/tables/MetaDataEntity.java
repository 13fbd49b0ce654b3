package com.ixleria.ldms.android.api.database.tables;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.util.Date;

/**
 * ActiveAndroid table "MetaData": the cached metadata (the raw JSON of the metadata endpoint),
 * one row per language.
 */
@Table(name = "MetaData")
public class MetaDataEntity extends Model {
    @Column(name = "lang")
    private String lang;
    @Column(name = "data")
    private String data;
    @Column(name = "updateDate")
    private Date updateDate;

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }
}
