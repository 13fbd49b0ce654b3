/*
 * Holds a thread's comments and their authors as two parallel lists; a Comment's user is looked up
 * in authors by its userId.
 */
package com.ixleria.ldms.android.api.model.comments;

import com.ixleria.ldms.android.api.model.user.User;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One part's comment thread: the comments and the users who wrote them.
 */
public class Comments implements Serializable {
    /**
     * Both lists start empty, so the getters do not return null unless a setter was given null.
     */
    private List<Comment> comments = new ArrayList<>();
    private List<User> authors = new ArrayList<>();

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }

    public List<User> getAuthors() {
        return authors;
    }

    public void setAuthors(List<User> authors) {
        this.authors = authors;
    }
}
