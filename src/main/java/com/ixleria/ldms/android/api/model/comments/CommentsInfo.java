/*
 * Serializable bean holding comment summary data for one part: its id and title, a rating, a last
 * update date, a count and a link to itself. Every value, including rating and count, is kept as a
 * string, so callers must parse them before any arithmetic or comparison.
 */
package com.ixleria.ldms.android.api.model.comments;

import com.ixleria.ldms.android.api.model.URL;

import java.io.Serializable;

public class CommentsInfo implements Serializable {

    private String partId;
    private String partTitle;
    private String rating;
    private String lastUpdateDate;
    /**
     * The count is text, so whoever parses it has to deal with a missing or non-numeric value.
     */
    private String count;
    /**
     * URL here is the project's own model class from api.model, not java.net.URL.
     */
    private URL self;

    public String getPartId() {
        return partId;
    }

    public void setPartId(String partId) {
        this.partId = partId;
    }

    public String getPartTitle() {
        return partTitle;
    }

    public void setPartTitle(String partTitle) {
        this.partTitle = partTitle;
    }

    public String getRating() {
        return rating;
    }

    public void setRating(String rating) {
        this.rating = rating;
    }

    public String getLastUpdateDate() {
        return lastUpdateDate;
    }

    public void setLastUpdateDate(String lastUpdateDate) {
        this.lastUpdateDate = lastUpdateDate;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public URL getSelf() {
        return self;
    }

    public void setSelf(URL self) {
        this.self = self;
    }
}
