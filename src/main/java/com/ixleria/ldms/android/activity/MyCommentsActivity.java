/*
 * Hosts the user's comment list and an edit screen in one container and switches between them with
 * fragment transactions. On first creation a MyCommentsFragment is added with the intent's extras.
 * An edit press swaps in an UpdateCommentFragment and records a back-stack entry, so popping that
 * entry brings the list back. A submitted edit goes to the comment service; on success the screen
 * returns to the list and patches that comment's text in place, and on a session-type error it
 * clears the stored user and closes. The up button, goBack and a successful save all return
 * through goBackToComments.
 */
package com.ixleria.ldms.android.activity;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.MenuItem;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.fragment.comment.MyCommentsFragment;
import com.ixleria.ldms.android.fragment.comment.UpdateCommentFragment;
import com.ixleria.ldms.android.utils.CustomToast;
import com.google.analytics.tracking.android.EasyTracker;

public class MyCommentsActivity extends BaseActivity implements MyCommentsFragment.OnCommentEditPressedListener, UpdateCommentFragment.OnCommentUpdateListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_comments);
		setTitle(getResources().getString(R.string.my_comments));

		final FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();

		// After a configuration change the fragment manager restores the fragment already in the
		// container, so a list is added only when the container is empty; otherwise the commit
		// below runs an empty transaction.
		if (fm.findFragmentById(R.id.comment_fragment_container) == null) {
			MyCommentsFragment commentsFragment = new MyCommentsFragment();
			commentsFragment.setArguments(getIntent().getExtras());
			fragmentTransaction.add(R.id.comment_fragment_container, commentsFragment);
		}

		fragmentTransaction.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance(getApplicationContext()).activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance(getApplicationContext()).activityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {

				// "up" returns to the comment list while an edit fragment is shown
				if (getFragmentManager().getBackStackEntryCount() > 0) {
					goBackToComments();
					return true;

				}
			}
		}
		// With no back-stack entry, as when the list itself is showing, the home press falls out
		// of the switch into the default handling.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCommentEditPressed(Comment comment) {
		final FragmentManager fm = getFragmentManager();
		FragmentTransaction fragmentTransaction = fm.beginTransaction();

		// The swap happens only when the container holds a fragment; otherwise the commit is
		// empty.
		if (fm.findFragmentById(R.id.comment_fragment_container) != null) {
			UpdateCommentFragment commentUpdateFragment = new UpdateCommentFragment();
			Bundle bundle = new Bundle();
			// The edit fragment gets the comment as a Serializable argument, plus the layout id it
			// should inflate.
			bundle.putSerializable("comment", comment);
			bundle.putInt("viewResourceId", R.layout.my_comment_update);
			commentUpdateFragment.setArguments(bundle);

			// Recording the replace on the back stack is what lets popBackStackImmediate in
			// goBackToComments put the list fragment back.
			fragmentTransaction.addToBackStack("commentView");
			fragmentTransaction.replace(R.id.comment_fragment_container, commentUpdateFragment);
		}
		fragmentTransaction.commit();

	}

	@Override
	public void onCommentUpdate(final Comment comment, final String text) {
		ClientAPI.getCommentService().editComment(this, comment.getEdit().getHref(), text, ScreenLocker.LoadingType.DEFAULT, null, new ServiceCallback<Comment>() {
			@Override
			public void onResponse(Comment response, Meta meta) {
				// The pop has to come first: it runs synchronously, so the container then holds
				// the restored MyCommentsFragment and the cast on the next line finds the list,
				// not the edit fragment.
				goBackToComments();
				MyCommentsFragment commentListFragment = (MyCommentsFragment) getFragmentManager().findFragmentById(R.id.comment_fragment_container);
				// The list is updated locally from the captured comment id and new text rather
				// than reloaded from the server.
				commentListFragment.updateComment(comment.getCommentId(), text);
			}


			@Override
			public void onError(ServiceException error) {
				// Only these four codes are treated as an expired session; any other error gets no
				// handling here.
				if (error.getCode() == ServiceErrorCode.UNAUTHORIZED || error.getCode() == ServiceErrorCode.FORBIDDEN
						|| error.getCode() == ServiceErrorCode.AUTH_FAILURE_ERROR
						|| error.getCode() == ServiceErrorCode.NOT_ACCEPTABLE) {
					App.USER = null;
					new CustomToast(MyCommentsActivity.this, -1, R.string.session_has_expired_please_login);
					MyCommentsActivity.this.finish();
				}
			}
		});
	}

	@Override
	public void goBack() {
		goBackToComments();
	}

	/**
	 * popBackStackImmediate pops right away instead of queueing, and the action-bar title is then
	 * reset to the list title.
	 */
	private void goBackToComments() {
		getFragmentManager().popBackStackImmediate();
		getActionBar().setTitle(R.string.my_comments);
	}
}
