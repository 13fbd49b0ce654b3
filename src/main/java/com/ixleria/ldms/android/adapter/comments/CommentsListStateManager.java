/*
 * Holds the comment list that CommentListAdapter displays, together with the observers that
 * refresh it. deleteComment and updateComment notify those observers, while rateComment only
 * toggles state and leaves redrawing to the caller.
 */
package com.ixleria.ldms.android.adapter.comments;

import android.database.DataSetObserver;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.api.model.comments.Comment;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Holds comments sorted by their natural order. Observers are transient, so they are not
 * serialized: a manager restored from saved state starts with none.
 */
public class CommentsListStateManager implements Serializable {

    private List<Comment> comments;

    private transient Set<DataSetObserver> observers = new HashSet<DataSetObserver>();

    /**
     * The caller's list is kept by reference and sorted in place, so the caller sees the new order
     * too; Comment must be Comparable.
     */
    public CommentsListStateManager(final List<Comment> comments) {
        this.comments = comments;
        Collections.sort(comments);
    }

    /**
     * Field initializers do not run during deserialization, so without this the transient set
     * would be null and registering an observer would throw.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        observers = new HashSet<DataSetObserver>();
    }

    /**
     * Each onChanged call makes an attached list re-query the count and rebind its rows.
     */
    private synchronized void internalDataSetChanged() {
        for (DataSetObserver observer : observers) {
            observer.onChanged();
        }
    }

    public int getCommentsCount() {
        return comments.size();
    }

    public Comment getComment(final int position) {
        return comments.get(position);
    }

    /**
     * List.remove throws IndexOutOfBoundsException for a position outside 0 to size minus 1.
     */
    public void deleteComment(final int position) {
        comments.remove(position);
        internalDataSetChanged();
    }

    public void registerDataObserver(final DataSetObserver observer) {
        observers.add(observer);
    }

    public void unregisterDataObserver(final DataSetObserver observer) {
        observers.remove(observer);
    }
    
    /**
     * Toggles the current user's id in the rating collection: for a rating of {a}, user b gives
     * {a, b}, and calling again restores {a}. App.USER must be non-null.
     */
    public Comment rateComment(final int position) {
    	final Comment comment = getComment(position);
    	final String id = App.USER.getUserId();
    	if (!comment.getRating().contains(id)) {
    		comment.getRating().add(id);
    	} else {
    		comment.getRating().remove(id);
    	}
    	return comment;
    }

    /**
     * Linear scan that returns the first comment whose id matches, or null when none does.
     */
    public Comment getCommentById(final String commentId) {
        for (Comment comment : comments) {
            if (comment.getCommentId().equals(commentId)) return comment;
        }
        return null;
    }

    /**
     * Observers are notified even when no comment matched the id.
     */
    public void updateComment(final String commentId, final String text) {
        final Comment comment = getCommentById(commentId);
        if (comment != null) comment.setText(text);
        internalDataSetChanged();
    }

}
