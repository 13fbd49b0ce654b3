/*
 * Implements each comment operation by building a JsonCommand that describes the request and
 * passing it to a ServiceCaller built with the same loading settings. The address is either built
 * from segments ("comments/" plus a document token) or given whole as a URL taken from earlier
 * responses. Reads send no method, and writes use POST with form params. The caller's
 * ServiceCallback is wrapped in a JsonCallbackWrapper with a CustomResponse subclass, which fixes
 * the payload type the callback receives.
 */
package com.ixleria.ldms.android.api.service.comments;

import android.content.Context;

import com.android.volley.Request;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.api.model.VoidResponse;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.model.comments.Comments;
import com.ixleria.ldms.android.api.model.comments.CommentsInfo;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceCaller;
import com.ixleria.ldms.android.api.service.common.json.JsonCallbackWrapper;
import com.ixleria.ldms.android.api.service.common.json.JsonCommand;
import com.ixleria.ldms.android.listener.LoadingListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implementation of comments service
 */
public class CommentsServiceImpl implements CommentsService {

    /**
     * The class has no fields, so every instance behaves the same, and this factory just returns a
     * new one.
     */
    public static CommentsServiceImpl newInstance() {
        return new CommentsServiceImpl();
    }

    @Override
    public void getDocumentCommentsInfo(Context context, String token, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<List<CommentsInfo>> callback) {
        // Appends "comments/" and then the token, so token "abc" gives the segment "comments/abc".
        // No method is set, so the builder's default applies. CommentsInfoResponse makes the
        // payload a List<CommentsInfo>.
        new ServiceCaller.Builder<>(context)
                .loadingType(type)
                .loadingListener(listener)
                .command(new JsonCommand.Builder<>(context)
                                .uriAppend("comments/")
                                .uriAppend(token)
                                .callbackWrapper(new JsonCallbackWrapper<>(callback, CommentsInfoResponse.class, context))
                                .build()
                )
                .build();
    }

    @Override
    public void getCommentsByURL(Context context, String url, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<Comments> callback) {
        // Sets the whole address with uri instead of appending segments, because the href is
        // already complete. DocumentPartComments decodes the body into Comments.
        new ServiceCaller.Builder<>(context)
                .loadingType(type)
                .loadingListener(listener)
                .command(new JsonCommand.Builder<>(context)
                        .uri(url)
                        .callbackWrapper(new JsonCallbackWrapper<>(callback, DocumentPartComments.class, context))
                        .build()
                )
                .build();
    }

    @Override
    public void getMyComments(Context context, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<List<Comment>> callback) {
        // Reads the href from App.USER at call time, so the user and its comments link must
        // already be loaded. A null USER or a null comments object throws here, before any request
        // is built.
        new ServiceCaller.Builder<>(context)
                .loadingType(type)
                .loadingListener(listener)
                .command(new JsonCommand.Builder<>(context)
                        .uri(App.USER.getComments().getHref())
                        .callbackWrapper(new JsonCallbackWrapper<>(callback, SearchByUserCommentsResponse.class, context))
                        .build())
                .build();
    }

    @Override
    public void addComment(Context context, String token, String partID, String partTitle, String comment, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<Comment> callback) {
        // Form params for the POST: part_id and part_title locate the commented part, and text
        // carries the body. A null argument is stored as a null value, since HashMap allows it.
        Map<String, String> params = new HashMap<>();
        params.put("part_id", partID);
        params.put("part_title", partTitle);
        params.put("text", comment);

        // Uses the same path as getDocumentCommentsInfo, but with POST and params. The created
        // Comment is returned through CommentResponse.
        new ServiceCaller.Builder<>(context)
                .loadingType(type)
                .loadingListener(listener)
                .command(new JsonCommand.Builder<>(context)
                                .method(Request.Method.POST)
                                .uriAppend("comments/")
                                .uriAppend(token)
                                .params(params)
                                .callbackWrapper(new JsonCallbackWrapper<>(callback, CommentResponse.class, context))
                                .build()
                )
                .build();
    }

    @Override
    public void editComment(Context context, String url, String comment, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<Comment> callback) {
        Map<String, String> params = new HashMap<>();
        params.put("text", comment);

        // Only text is sent, because the url alone identifies which comment is edited.
        new ServiceCaller.Builder<>(context)
                .loadingType(type)
                .loadingListener(listener)
                .command(new JsonCommand.Builder<>(context)
                        .method(Request.Method.POST)
                        .uri(url)
                        .params(params)
                        .callbackWrapper(new JsonCallbackWrapper<>(callback, CommentResponse.class, context))
                        .build()
                )
                .build();
    }

    @Override
    public void deleteComment(Context context, String url, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<com.ixleria.ldms.android.api.model.Void> callback) {
        // A POST with no params. VoidResponse makes the result the app's own Void model, not
        // java.lang.Void, so callers act on success or error.
        new ServiceCaller.Builder<>(context)
                .loadingType(type)
                .loadingListener(listener)
                .command(new JsonCommand.Builder<>(context)
                        .method(Request.Method.POST)
                        .uri(url)
                        .callbackWrapper(new JsonCallbackWrapper<>(callback, VoidResponse.class, context))
                        .build()
                )
                .build();
    }

    @Override
    public void rateComment(Context context, String url, ScreenLocker.LoadingType type, LoadingListener listener, ServiceCallback<Comment> callback) {
        // A POST with no params to the given url. The response is decoded as the updated Comment.
        new ServiceCaller.Builder<>(context)
                .loadingType(type)
                .loadingListener(listener)
                .command(new JsonCommand.Builder<>(context)
                        .method(Request.Method.POST)
                        .uri(url)
                        .callbackWrapper(new JsonCallbackWrapper<>(callback, CommentResponse.class, context))
                        .build()
                )
                .build();
    }
}
