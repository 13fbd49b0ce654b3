package com.ixleria.ldms.android.api.model.comments;

import com.ixleria.ldms.android.api.model.URL;
import com.ixleria.ldms.android.api.model.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A user's comment on a document part. user is filled in by the app from the authors list (the
 * server sends userId only); rating holds the ids of the users who rated it. Natural order is
 * newest first by createDate text, so the server's createDate must sort as text (yyyy-MM-dd HH:mm).
 */
public class Comment implements Serializable, Comparable<Comment> {
    private String commentId;
    private String userId;
    private User user;
    private String partId;
    private String partName;
    private String text;
    private String createDate;
    private List<String> rating = new ArrayList<>();
    private URL rate;
    private URL edit;
    private URL delete;
    private URL thread;
    private DocumentLink document;

    public String getCommentId() {
        return commentId;
    }

    public String getUserId() {
        return userId;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getPartId() {
        return partId;
    }

    public String getPartName() {
        return partName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getCreateDate() {
        return createDate;
    }

    public List<String> getRating() {
        return rating;
    }

    public URL getRate() {
        return rate;
    }

    public URL getEdit() {
        return edit;
    }

    public URL getDelete() {
        return delete;
    }

    public URL getThread() {
        return thread;
    }

    public DocumentLink getDocument() {
        return document;
    }

    @Override
    public int compareTo(Comment other) {
        return String.valueOf(other.createDate).compareTo(String.valueOf(createDate));
    }

    /**
     * The commented document in the user's own comment list: its link and its name.
     */
    public static class DocumentLink extends URL {
        private String name;

        public String getName() {
            return name;
        }
    }
}
