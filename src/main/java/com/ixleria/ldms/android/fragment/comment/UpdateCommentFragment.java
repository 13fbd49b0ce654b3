/*
 * Edit form for a single comment. It reads the Comment from the "comment" argument and its layout
 * from "viewResourceId", fills the text field with the current text, and passes the result to the
 * host through OnCommentUpdateListener. It does not save anything itself; the host decides what
 * happens on update and on goBack.
 */
package com.ixleria.ldms.android.fragment.comment;

import android.app.Fragment;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.comments.Comment;

public class UpdateCommentFragment extends Fragment {

    public interface OnCommentUpdateListener {
        void onCommentUpdate(Comment comment, String commentText);
        /**
         * Called by the cancel button with no data.
         */
        void goBack();
    }

    private Comment comment;
    private EditText commentField;
    private OnCommentUpdateListener commentUpdateListener;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title is set only when the host has an action bar.
        if (getActivity().getActionBar() != null) {
            getActivity().getActionBar().setTitle(R.string.edit_comment);
        }
        try {
            commentUpdateListener = (OnCommentUpdateListener) getActivity();
        } catch (ClassCastException e) {
            throw new IllegalStateException("UpdateCommentFragment's host activity must implement OnCommentUpdateListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        comment = (Comment) getArguments().get("comment");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The caller supplies the layout, which must contain edit_comment, cancel_button and
        // update_comment_button.
        View view = inflater.inflate(getArguments().getInt("viewResourceId"), container, false);
        commentField = (EditText) view.findViewById(R.id.edit_comment);
        // The field is filled only on first creation; on recreation the EditText restores the
        // user's typed text, which would otherwise be overwritten.
        if (savedInstanceState == null) {
            commentField.setText(comment.getText());
        }
        Button cancelButton = (Button) view.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                commentUpdateListener.goBack();
            }
        });
        Button updateCommentButton = (Button) view.findViewById(R.id.update_comment_button);
        updateCommentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                App.hideKeyboard(getActivity());
                // The comment is passed unchanged, with the new text given separately.
                commentUpdateListener.onCommentUpdate(comment, commentField.getText().toString());
            }
        });
        return view;
    }
}
