/*
 * Serializable model of the home payload: a list of marquees, new documents grouped by kind, news
 * items, a metadata link, a document count and a last update time. Lists start empty and the other
 * fields start null.
 */
package com.ixleria.ldms.android.api.model.home;

import com.ixleria.ldms.android.api.model.URL;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeData implements Serializable {
    /**
     * The JSON key newlyPublishedDocuments fills marquees. Gson reads this annotation name, so
     * renaming the field leaves the wire format unchanged, but editing the annotation breaks
     * parsing.
     */
    @SerializedName("newlyPublishedDocuments")
    private List<Marquee> marquees = new ArrayList<>();
    private NewDocuments newDocuments;
    private List<News> news = new ArrayList<>();
    private URL metadata;
    /**
     * The count is kept as a string, not a number.
     */
    private String documentsCount;
    /**
     * A Date field, so the Gson date settings in use decide how it is read from JSON.
     */
    private Date lastUpdateTime;

    public List<Marquee> getMarquees() {
        return marquees;
    }

    public void setMarquees(List<Marquee> marquees) {
        this.marquees = marquees;
    }

    public NewDocuments getNewDocuments() {
        return newDocuments;
    }

    public void setNewDocuments(NewDocuments newDocuments) {
        this.newDocuments = newDocuments;
    }

    public List<News> getNews() {
        return news;
    }

    public void setNews(List<News> news) {
        this.news = news;
    }

    public URL getMetadata() {
        return metadata;
    }

    public void setMetadata(URL metadata) {
        this.metadata = metadata;
    }

    public String getDocumentsCount() {
        return documentsCount;
    }

    public void setDocumentsCount(String documentsCount) {
        this.documentsCount = documentsCount;
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }
}
