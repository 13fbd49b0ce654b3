/*
 * Declares the comment operations as asynchronous calls. Each method takes a Context, plus a
 * ScreenLocker.LoadingType and a LoadingListener that choose how loading is shown. Instead of
 * returning a value, each method passes the parsed result or the error to its ServiceCallback
 * later.
 */
package com.ixleria.ldms.android.api.service.comments;

import android.content.Context;

import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.model.comments.Comments;
import com.ixleria.ldms.android.api.model.comments.CommentsInfo;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.util.List;

/**
 * Service interface for getting/Managing comments
 */
public interface CommentsService {

    /**
     * The token identifies the document whose comment summaries are fetched.
     */
    void getDocumentCommentsInfo(Context context, String token, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<List<CommentsInfo>> callback);

    void getCommentsByURL(Context context, String href, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<Comments> callback);

    void getMyComments(Context context, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<List<Comment>> callback);

    /**
     * partID and partTitle name the document part that the comment text is attached to.
     */
    void addComment(Context context, String token, String partID, String partTitle, String comment, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<Comment> callback);

    /**
     * The url addresses one existing comment, and editText replaces its text.
     */
    void editComment(Context context, String url, String editText, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<Comment> callback);

    void deleteComment(Context context, String url, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<com.ixleria.ldms.android.api.model.Void> callback);

    /**
     * The url addresses the rating action of one comment, and the updated comment comes back.
     */
    void rateComment(Context context, String url, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<Comment> callback);
}
