/*
 * Renders the comments held by a CommentsListStateManager as list rows, lets the signed-in user
 * toggle a +1 rating on a comment, and opens the commented document. Count and items are read from
 * the manager, and observer registration is forwarded to it, so list refreshes come from the
 * manager's changes. A rate click calls the comment service; on success the manager toggles the
 * rating and the visible row's counters are rewritten in place. Tapping the document name fetches
 * the document and starts DocumentActivity with it. Binding needs App.USER to be non-null, and the
 * error path needs the context to be an Activity.
 */
package com.ixleria.ldms.android.adapter.comments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.URL;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.service.common.RequestQueue;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.CustomToast;
import com.ixleria.ldms.android.utils.MarkupUtils;

import java.io.Serializable;
import java.util.Random;

public class CommentListAdapter extends BaseAdapter {

    private LayoutInflater layoutInflater;
    private CommentsListStateManager commentsListStateManager;
    private Context context;

    /**
     * The context is kept for service calls, image loading and starting activities; the
     * session-expiry handler casts it to Activity.
     */
    public CommentListAdapter(final Context context, final CommentsListStateManager commentsListStateManager) {
        this.commentsListStateManager = commentsListStateManager;
        this.context = context;
        this.layoutInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return commentsListStateManager.getCommentsCount();
    }

    @Override
    public Object getItem(final int position) {
        return commentsListStateManager.getComment(position);
    }

    @Override
    public long getItemId(final int position) {
        // Every row reports id 0, so ids cannot tell items apart; the rate click identifies its
        // comment by position instead.
        return 0;
    }

    /**
     * ListView observers are stored in the state manager rather than in BaseAdapter, so calling
     * notifyDataSetChanged on this adapter reaches none of them; changes must go through the
     * manager's deleteComment or updateComment.
     */
    @Override
    public void registerDataSetObserver(final DataSetObserver observer) {
        commentsListStateManager.registerDataObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        commentsListStateManager.unregisterDataObserver(observer);
    }

    @Override
    public View getView(final int position, View view, final ViewGroup parent) {
        final Comment comment = (Comment) getItem(position);
        // The parent must be a ListView or this cast throws; the rate callback needs it to map a
        // position to a visible child row.
        final ListView listView = (ListView) parent;
        final CommentItemHolder commentItemHolder;

        if (view == null) {
            view = layoutInflater.inflate(R.layout.my_comment_item_wrapper, null);
            commentItemHolder = new CommentItemHolder();
            commentItemHolder.documentName = (TextView) view.findViewById(R.id.document_name);
            commentItemHolder.userAvatar = (NetworkImageView) view.findViewById(R.id.user_avatar);
            commentItemHolder.userAvatar.setDefaultImageResId(R.drawable.profile_photo);
            // The avatar shown is the signed-in user's, not the comment author's, and it is set
            // only when a row is first inflated, so recycled rows keep it.
            if (App.USER.getAvatar() != null) {
                commentItemHolder.userAvatar.setImageUrl(App.USER.getAvatar().getValue(),
                        RequestQueue.getInstance(context).getImageLoader());
            }

            commentItemHolder.commentText = (TextView) view.findViewById(R.id.comment);
            commentItemHolder.commentDate = (TextView) view.findViewById(R.id.comment_date);
            commentItemHolder.rating = (TextView) view.findViewById(R.id.comment_rating);
            commentItemHolder.rate = (TextView)view.findViewById(R.id.comment_rate);

            view.setTag(commentItemHolder);
        } else {
            commentItemHolder = (CommentItemHolder) view.getTag();
        }

        // Recycled views serve different positions, so the position is stored again at each bind
        // and the click handler reads it from the tag at click time.
        commentItemHolder.rate.setTag(position);
        commentItemHolder.rate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final int pos = (int)v.getTag();
                // The request goes to the rate link carried by the comment at that position; local
                // state changes only after the server responds successfully.
                ClientAPI.getCommentService().rateComment(context, commentsListStateManager.getComment(pos).getRate().getHref(), 
                		ScreenLocker.LoadingType.DEFAULT, null, new ServiceCallback<Comment>() {
                    @Override
                    public void onResponse(final Comment response, final Meta meta) {
                    	// Visible children are indexed from the first visible position, so adapter
                    	// position 12 with first visible position 10 is child 2.
                    	final View commentRow = listView.getChildAt(pos - listView.getFirstVisiblePosition());
                        // Toggling in the manager does not notify observers, so the row's two text
                        // views are updated by hand below.
                        final Comment ratedComment = commentsListStateManager.rateComment(pos);
                        
                        final TextView ratingView = (TextView)findView(commentRow, R.id.comment_rating);
                        final TextView rateView = (TextView)findView(commentRow, R.id.comment_rate);
                        // An empty rating set shows nothing and three ratings show "+3"; the rate
                        // label offers " -1 " when the user has already rated and " +1 "
                        // otherwise.
                        ratingView.setText(ratedComment.getRating().size() == 0  ? "" : "+" + ratedComment.getRating().size());
                        rateView.setText(ratedComment.getRating().contains(App.USER.getUserId()) ? " -1 " : " +1 ");
                    }

                    // Searches the view and its descendants recursively for the given id
                    private View findView(final View view, final int id) {
                    	final View foundView = view.findViewById(id);
                    	if (foundView != null) {
                    		return foundView;
                    	} else if (view instanceof ViewGroup) {
                    		for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++) {
                    			final View viewToReturn = findView(((ViewGroup)view).getChildAt(i), id);
                    			if (viewToReturn != null) {
                    				return viewToReturn;
                    			}
                    		}
                    	}
                    	return null;
                    }

                    @Override
                    public void onError(final ServiceException exception) {
                        // These four codes are handled as a lost session: the user is cleared, a
                        // toast is shown and the activity finishes. Any other error leaves the row
                        // unchanged.
                        if (exception.getCode() == ServiceErrorCode.UNAUTHORIZED
                                || exception.getCode() == ServiceErrorCode.FORBIDDEN
                                || exception.getCode() == ServiceErrorCode.AUTH_FAILURE_ERROR
                                || exception.getCode() == ServiceErrorCode.NOT_ACCEPTABLE) {
                            App.USER = null;
                            new CustomToast((Activity) context, -1,
                                    R.string.session_has_expired_please_login);
                            ((Activity) context).finish();
                        }
                    }
                });
            }
        });
        // The author's name comes first in bold black, followed by a newline; both spans run from
        // 0 to the name length, so an 8-character name is styled over 0 to 8 and the comment text
        // after it stays plain.
        final SpannableStringBuilder sb = new SpannableStringBuilder();
        if (comment.getUserId() != null) {
            sb.append(comment.getUser().getFullName());
            final ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);
            final StyleSpan bss = new StyleSpan(Typeface.BOLD);
            sb.setSpan(fcs, 0, comment.getUser().getFullName().length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(bss, 0, comment.getUser().getFullName().length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.append("\n");
        }
        // The comment text is converted by MarkupUtils before it is appended, so it keeps whatever
        // styling that conversion produces.
        sb.append(MarkupUtils.getMarkupText(comment.getText(), context));
        
        // The same count rule as the rate callback applies here, so a bound row and a freshly
        // rated row read alike.
        if (comment.getRating().size() != 0) {
            commentItemHolder.rating.setText("+" + comment.getRating().size());
        } else {
        	commentItemHolder.rating.setText("");
        }

        // The text is HTML-decoded twice: the first pass turns entities into markup text and the
        // second renders it. For example, "&lt;b&gt;" becomes "<b>" and then bold.
        commentItemHolder.documentName.setText(Html.fromHtml(Html.fromHtml(comment.getDocument().getName() + "; " 
        		+ comment.getPartName()).toString()));
        commentItemHolder.documentName.setTag(comment.getCommentId());
        commentItemHolder.documentName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only the document's href is known here, so the full document is fetched before
                // the activity can start.
                final URL url = new URL();
                url.setHref(comment.getDocument().getHref());
                ClientAPI.getDocumentsService().getDocument(context, url,
                        new ServiceCallback<Document>(context) {

                    @Override
                    public void onResponse(final Document document, final Meta meta) {
                        final Intent intent = new Intent(context, DocumentActivity.class);
                        // The document is stored in DocumentCache under a random integer string,
                        // and the value returned by put travels in the intent as doc_uid, together
                        // with the comment's part id and the document's favourite publication ids.
                        intent.putExtra("doc_uid", DocumentCache.put(String.valueOf(new Random().nextInt()), document));
                        intent.putExtra("part_id", comment.getPartId());
                        intent.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) ClientAPI.getFavoritesService()
                                .getFavoritePublicationIdsByDocument(document));
                        context.startActivity(intent);
                    }

                });
            }
        });
        commentItemHolder.commentText.setText(sb);
        commentItemHolder.commentDate.setText(comment.getCreateDate());

        // The label is recomputed at each bind from whether the current user's id is in the rating
        // set, so a recycled row never keeps another comment's state.
        commentItemHolder.rate.setText(comment.getRating().contains(App.USER.getUserId()) ? " - 1 " : " + 1 ");

        return view;
    }

    /**
     * Caches a row's child views in its tag so recycled rows skip the findViewById lookups.
     */
    private static class CommentItemHolder {
        TextView documentName;
        TextView commentText;
        TextView commentDate;
        NetworkImageView userAvatar;
        TextView rating;
        TextView rate;
    }

}
