/*
 * Shows the user's comments in a list whose contents live in a CommentsListStateManager. The
 * manager is built from the "comments" argument on first creation and restored from saved state
 * afterwards, so deletions and edits survive recreation. Tapping a comment loads its document and
 * opens DocumentActivity at the comment's part. A long press offers edit, which is handed to the
 * host activity, or delete, which calls the comment service and then drops the entry. After saving
 * an edit, the host calls updateComment so the list shows the new text.
 */
package com.ixleria.ldms.android.fragment.comment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.DocumentActivity;
import com.ixleria.ldms.android.adapter.comments.CommentListAdapter;
import com.ixleria.ldms.android.adapter.comments.CommentsListStateManager;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.URL;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.CustomToast;

import java.io.Serializable;
import java.util.List;
import java.util.Random;

public class MyCommentsFragment extends Fragment {

    /**
     * The host activity implements this and receives the comment chosen for editing from the
     * context menu.
     */
    public interface OnCommentEditPressedListener {
        void onCommentEditPressed(Comment comment);
    }

    /**
     * This is shared by the adapter, the context menu handlers and updateComment, and it is saved
     * whole in onSaveInstanceState.
     */
    private CommentsListStateManager commentsListStateManager;

    private OnCommentEditPressedListener commentEditListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        try {
            // The host is cast here so that a host without the interface fails at once, not later
            // on the first edit.
            commentEditListener = (OnCommentEditPressedListener) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalStateException("MyCommentsActivity must implement OnCommentEditPressedListener interface");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On first creation the arguments must hold a serializable List<Comment> under "comments";
        // the cast is unchecked.
        if (savedInstanceState == null) {
            commentsListStateManager = new CommentsListStateManager((List<Comment>) getArguments().getSerializable("comments"));
        } else {
            // The restored manager keeps the changes made since creation, which rereading the
            // arguments would lose.
            commentsListStateManager = (CommentsListStateManager) savedInstanceState.getSerializable("commentsListStateManager");
        }
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_comments_list, null, false);
        final CommentListAdapter commentListAdapter = new CommentListAdapter(getActivity(), commentsListStateManager);
        ListView lv = (ListView) view.findViewById(R.id.comment_list);
        // The empty view is added to the ListView's parent, so the ListView must not be the root
        // of my_comments_list. The root is inflated without a parent and would have none.
        setUpEmptyView(lv, inflater);
        lv.setAdapter(commentListAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final Comment comment = (Comment) commentListAdapter.getItem(position);
                URL url = new URL();
                url.setHref(comment.getDocument().getHref());
                ClientAPI.getDocumentsService().getDocument(getActivity(), url, new ServiceCallback<Document>(getActivity()) {
                    @Override
                    public void onResponse(Document document, Meta meta) {
                        Intent i = new Intent(MyCommentsFragment.this.getActivity(), DocumentActivity.class);
                        Random r = new Random();
                        // The intent carries whatever DocumentCache.put returns for a random key,
                        // not the document itself.
                        i.putExtra("doc_uid", DocumentCache.put(String.valueOf(r.nextInt()), document));
                        i.putExtra("part_id", comment.getPartId());
                        // The favourite ids go through an intent extra, so the returned collection
                        // must be Serializable at runtime.
                        i.putExtra("FAVOURITE_PUBLICATION_IDS", (Serializable) ClientAPI.getFavoritesService().getFavoritePublicationIdsByDocument(document));
                        MyCommentsFragment.this.getActivity().startActivity(i);
                    }
                });
            }
        });
        // A long press now calls onCreateContextMenu, and the selected item gets an
        // AdapterContextMenuInfo with the row position.
        registerForContextMenu(lv);
        return view;
    }

    /**
     * The empty view fills the list's parent and is shown by the ListView only while the adapter
     * has no items.
     */
    private void setUpEmptyView(ListView listView, LayoutInflater inflater) {
        View emptyView = inflater.inflate(R.layout.empty_list_view, null);
        ((TextView) emptyView.findViewById(R.id.empty_list_text_view)).setText(R.string.no_comments);
        ((ImageView) emptyView.findViewById(R.id.empty_image)).setImageResource(R.drawable.empty_comments_icon);
        ((ViewGroup) listView.getParent()).addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setEmptyView(emptyView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("commentsListStateManager", commentsListStateManager);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // String resource ids double as menu item ids, and onContextItemSelected compares against
        // them.
        menu.add(Menu.NONE, R.string.edit_comment, Menu.NONE, R.string.edit_comment);
        menu.add(Menu.NONE, R.string.delete_comment, Menu.NONE, R.string.delete_comment);
        menu.add(Menu.NONE, R.string.cancel, Menu.NONE, R.string.cancel);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position is used directly as an index into the state manager, so list rows and
        // manager positions must line up.
        final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        final Comment comment = commentsListStateManager.getComment(info.position);
        if (item.getItemId() == R.string.delete_comment) {
            ClientAPI.getCommentService().deleteComment(getActivity(),  comment.getDelete().getHref(), ScreenLocker.LoadingType.DEFAULT, null, new ServiceCallback<com.ixleria.ldms.android.api.model.Void>() {
                @Override
                public void onResponse(com.ixleria.ldms.android.api.model.Void result, Meta meta) {
                    // The entry is removed locally only after the server confirms the deletion,
                    // using the position captured when the menu was opened.
                    commentsListStateManager.deleteComment(info.position);
                }

                @Override
                public void onError(ServiceException exception) {
                    // Authentication and permission failures clear the logged-in user and close
                    // the activity. Other errors get the default handling.
                    if (exception.getCode() == ServiceErrorCode.UNAUTHORIZED
                            || exception.getCode() == ServiceErrorCode.FORBIDDEN
                            || exception.getCode() == ServiceErrorCode.AUTH_FAILURE_ERROR
                            || exception.getCode() == ServiceErrorCode.NOT_ACCEPTABLE) {
                        // Clearing App.USER logs the user out before the toast and finish.
                        App.USER = null;
                        new CustomToast(MyCommentsFragment.this.getActivity(), -1, R.string.session_has_expired_please_login);
                        MyCommentsFragment.this.getActivity().finish();
                    } else {
                        super.onError(exception);
                    }
                }
            });
            return true;
        } else if (item.getItemId() == R.string.edit_comment) {
            commentEditListener.onCommentEditPressed(comment);
            return true;
        }
        // Cancel and any other item are consumed without doing anything, which just closes the
        // menu.
        return true;
    }

    /**
     * The host activity calls this after it has saved an edit, to put the new text into the state
     * manager under commentId.
     */
    public void updateComment(String commentId, String commentText) {
        commentsListStateManager.updateComment(commentId, commentText);
    }
}
