/*
 * Checks that CommentsListStateManager orders the comments it is given newest first by createDate,
 * and that each delete or update tells a registered DataSetObserver.
 */
package com.ixleria.ldms.android.comments;

import android.database.DataSetObserver;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixleria.ldms.android.adapter.comments.CommentsListStateManager;
import com.ixleria.ldms.android.api.model.comments.Comment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;

/** The order My comments shows (newest first, by the server's createDate) and the changes it passes on to the list. */
@RunWith(RobolectricTestRunner.class)
public class CommentsListStateManagerTest {

    @Test
    public void newestFirstAcrossDaysMonthsAndYearsThenChangesReachTheList() {
        // The dates need more than one field to order. b and d share a day and differ only by
        // time, c is the last minute of a year, and a is years older. Newest first, they read e d
        // b c a.
        List<Comment> comments = new Gson().fromJson("[{commentId:'a',createDate:'2019-07-02 14:00'},{commentId:'b',createDate:'2024-02-16 09:30'},"
                + "{commentId:'c',createDate:'2023-12-31 23:59'},{commentId:'d',createDate:'2024-02-16 11:05'},{commentId:'e',createDate:'2024-03-01 08:00'}]",
                new TypeToken<List<Comment>>() { }.getType());
        CommentsListStateManager manager = new CommentsListStateManager(comments);
        StringBuilder order = new StringBuilder();
        for (int i = 0; i < manager.getCommentsCount(); i++) {
            order.append(manager.getComment(i).getCommentId());
        }
        assertEquals("edbca", order.toString());

        final int[] changes = {0};
        manager.registerDataObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // Deleting position 1 removes d, leaving e b c a. The next two calls update by id, and the
        // update for the already deleted d still counts as a change. That makes three onChanged
        // calls, with b at 1 and c, carrying its new text, at 2.
        manager.deleteComment(1);
        manager.updateComment("c", "new text");
        manager.updateComment("d", "gone");
        assertEquals(3, changes[0]);
        assertEquals("b", manager.getComment(1).getCommentId());
        assertEquals("new text", manager.getComment(2).getText());
        assertEquals(4, manager.getCommentsCount());
    }
}
