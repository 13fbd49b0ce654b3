/*
 * Shows the comment thread for one part of a cached document in a list whose footer is either an
 * add-comment box (logged in) or clickable login and register links (logged out). Comments come
 * from saved state, from a fetch of the comments URL, or start empty, and authors are joined onto
 * comments by user id. Adding, deleting and rating go through the comment service. Add and delete
 * change the part's comment count in the document's part statistics and push it to the fragment in
 * the document container. The adapter's store list is shared state: a load replaces it, and add,
 * delete and rate change it in place. Auth-type errors clear App.USER and rebuild the footer.
 */
package com.ixleria.ldms.android.fragment.document.menu;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.DocumentCache;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.UserFormActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.comments.Comment;
import com.ixleria.ldms.android.api.model.comments.Comments;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.document.PartStatistic;
import com.ixleria.ldms.android.api.model.user.User;
import com.ixleria.ldms.android.api.service.common.RequestQueue;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.fragment.comment.UpdateCommentFragment;
import com.ixleria.ldms.android.listener.LoadingListener;
import com.ixleria.ldms.android.utils.CustomToast;
import com.ixleria.ldms.android.utils.MarkupUtils;
import com.ixleria.ldms.android.view.LoginDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentUserCommentsFragment extends Fragment {

	private String partId;
	private String partTitle;
	private Document document;
	private ListView listView;
	/**
	 * Holds the loaded thread, with authors and comments, and is written to instance state so a
	 * recreated view reuses it instead of fetching again.
	 */
	private Comments comments;
	private String commentsUrl;
	private View footerView;
	private UserCommentsListAdapter adapter;
	/**
	 * Taken from the fragment in R.id.document_container by a cast, so that fragment must
	 * implement OnPartStatisticUpdateListener or onCreateView throws ClassCastException.
	 */
	private OnPartStatisticUpdateListener partStatisticUpdateListener;

	/**
	 * Replaces the text of the first comment in the adapter's store whose id matches, then
	 * redraws; an unknown id changes nothing. It reads adapter, which exists only once
	 * onCreateView has run.
	 */
	public void onCommentUpdate(String id, String text) {
		for (Comment comment : adapter.store) {
			if (comment.getCommentId().equals(id)) {
				comment.setText(text);
				adapter.notifyDataSetChanged();
				break;
			}
		}
	}

	@Override
	public void onResume() {
		// The footer is built here rather than in onCreateView, so each resume rebuilds it for the
		// current App.USER, for example after returning from the registration screen.
		super.onResume();
		updateFooterView(getActivity().getLayoutInflater());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.document_menu_user_comments, container, false);
		setUpMembers(savedInstanceState);
		setUpHeader(view);
		setUpListView(view, inflater);
		if (comments == null) {
			if (commentsUrl != null) {
				fetchData();
			} else {
				initEmptyComments();
			}
		}else {
			adapter.store = comments.getComments();
			adapter.notifyDataSetChanged();
		}
		partStatisticUpdateListener = (OnPartStatisticUpdateListener) getFragmentManager().findFragmentById(R.id.document_container);
		return view;
	}

	/**
	 * Gives comments non-null empty lists so saving state and adding the first comment work when
	 * there is no URL to load from.
	 */
	private void initEmptyComments() {
		comments = new Comments();
		comments.setAuthors(new ArrayList<User>());
		comments.setComments(new ArrayList<Comment>());
		adapter.store = comments.getComments();
		adapter.notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	private void setUpMembers(Bundle savedInstanceState) {
		document = DocumentCache.get(getArguments().getString("doc_uid"));
		commentsUrl = getArguments().getString("comments_url");
		partId = getArguments().getString("part_id");
		partTitle = getArguments().getString("part_title");
		if (savedInstanceState != null) {
			comments = (Comments) savedInstanceState.getSerializable("comments");
		}
	}

	@SuppressLint("InflateParams")
	public void updateFooterView(LayoutInflater inflater) {
		if (footerView != null) {
			listView.removeFooterView(footerView);
		}
		if (App.USER != null) {
			footerView = inflater.inflate(R.layout.comment_list_footer_view_logged_in, null, false);
			listView.addFooterView(footerView);
			listView.setAdapter(adapter);
			setUpCommentAdd();
			setUpActionsToOwnComments(listView);
		} else {
			footerView = inflater.inflate(R.layout.comment_list_footer_view_logged_out, null, false);
			String actionText = getResources().getString(R.string.comment_logged_out_info);
			String loginActionText = getResources().getString(R.string.comment_logged_out_info_login_substring);
			String registerActionText = getResources().getString(R.string.comment_logged_out_info_register_substring);
			// The info string must contain both substrings; indexOf returns -1 otherwise and
			// setSpan rejects a negative start. For example, with the text "Log in or register"
			// and login substring "Log in", the login span covers 0 to 6.
			int loginStart = actionText.indexOf(loginActionText);
			int registerStart = actionText.indexOf(registerActionText);
			SpannableString ss = new SpannableString(actionText);
			ss.setSpan(getLoginSpan(), loginStart, loginStart + loginActionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ss.setSpan(getRegisterSpan(), registerStart, registerStart + registerActionText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			TextView commentLoggedOutInfo = (TextView) footerView.findViewById(R.id.comment_logged_out_info);
			commentLoggedOutInfo.setText(ss);
			commentLoggedOutInfo.setMovementMethod(LinkMovementMethod.getInstance());
			listView.addFooterView(footerView);
			listView.setAdapter(adapter);
			listView.setOnItemLongClickListener(null);
		}
	}

	/**
	 * The link opens the login dialog, and a successful login rebuilds the footer in its logged-in
	 * form; the underline is turned off in the draw state.
	 */
	private ClickableSpan getLoginSpan() {
		return new ClickableSpan() {
			public void onClick(View widget) {
				LoginDialog.show(getActivity(), new LoginDialog.LoginCallBack() {
					@Override
					public void onLogin() {
						updateFooterView(getActivity().getLayoutInflater());
					}
				});
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};
	}

	/**
	 * Starts the user form activity; the footer is not rebuilt here but on the next onResume.
	 */
	private ClickableSpan getRegisterSpan() {
		return new ClickableSpan() {
			public void onClick(View widget) {
				startActivity(new Intent(getActivity(), UserFormActivity.class));
			}

			@Override
			public void updateDrawState(@NonNull TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
		};
	}

	/**
	 * The adapter begins with its own empty list, and later loads swap in a new store list.
	 */
	private void setUpListView(View view, LayoutInflater inflater) {
		listView = (ListView) view.findViewById(R.id.document_menu_user_comments_list);
		adapter = new UserCommentsListAdapter(getActivity(), inflater, R.layout.document_comment_item_wrapper, new ArrayList<Comment>());
		listView.setAdapter(adapter);
	}

	/**
	 * Footer rows sit after the comment rows, so a position at or past getCount is the footer and
	 * the long click is not consumed. Only the user's own comments open the action dialog; a long
	 * click on another comment is consumed with no action.
	 */
	private void setUpActionsToOwnComments(final ListView listView) {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				if (position >= adapter.getCount()) {
					return false;
				} else {
					final Comment item = adapter.getItem(position);
					if (item.getUser().getUserId().equals(App.USER.getUserId())) {
						final Dialog dialog = new Dialog(getActivity());
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.own_comments_actions);
						final Button editButton = (Button) dialog.findViewById(R.id.edit_comment_action);
						final Button cancelButton = (Button) dialog.findViewById(R.id.cancel_actions);
						final Button deleteButton = (Button) dialog.findViewById(R.id.delete_comment);
						deleteButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								ClientAPI.getCommentService().deleteComment(getActivity(), 
										item.getDelete().getHref(), ScreenLocker.LoadingType.MANUAL, (LoadingListener) getActivity(), new ServiceCallback<com.ixleria.ldms.android.api.model.Void>() {
									@Override
									public void onResponse(com.ixleria.ldms.android.api.model.Void result, Meta meta) {
										// After the server confirms the delete, the comment leaves
										// the local list and the part's comment count drops by
										// one, for example from 4 to 3, before the listener
										// receives the changed statistic.
										adapter.store.remove(item);
										adapter.notifyDataSetChanged();
										PartStatistic updatedStatistic = getUpdatedPartStatistic();
										updatedStatistic.getComments().setCount(updatedStatistic.getComments().getCount() - 1);
										partStatisticUpdateListener.onPartStatisticUpdate(updatedStatistic);
									}

									@Override
									public void onError(ServiceException error) {
										// These four codes are treated as an ended session: the
										// user is cleared, told to log in, and the footer switches
										// to its logged-out form.
										if (error.getCode() == ServiceErrorCode.UNAUTHORIZED || error.getCode() == ServiceErrorCode.FORBIDDEN
												|| error.getCode() == ServiceErrorCode.AUTH_FAILURE_ERROR || error.getCode() == ServiceErrorCode.NOT_ACCEPTABLE) {
											App.USER = null;
											new CustomToast(getActivity(), -1, R.string.session_has_expired_please_login);
											updateFooterView(getActivity().getLayoutInflater());
										}
									}
								});
							}
						});
						cancelButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						});
						editButton.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The comment travels to UpdateCommentFragment as a serialized
								// argument, and the transaction goes on the back stack under
								// "user_comments" so Back returns to this list.
								FragmentTransaction transaction = getFragmentManager().beginTransaction();
								UpdateCommentFragment updateCommentFragment = new UpdateCommentFragment();
								Bundle bundle = new Bundle();
								bundle.putSerializable("comment", item);
								bundle.putInt("viewResourceId", R.layout.document_comment_update);
								updateCommentFragment.setArguments(bundle);
								transaction.addToBackStack("user_comments");
								transaction.replace(R.id.detailed_menu_container, updateCommentFragment).commit();
								dialog.dismiss();
							}
						});
						dialog.show();
						return true;
					} else {
						return true;
					}
				}
			}
		});
	}

	/**
	 * An empty box only shows a toast; any other text, whitespace included, is sent with the
	 * document id, part id and part title.
	 */
	private void setUpCommentAdd() {
		final EditText addComment = (EditText) footerView.findViewById(R.id.comment_edit_text);
		ImageButton sendComment = (ImageButton) footerView.findViewById(R.id.comment_add_submit);
		sendComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (addComment.getText().toString().isEmpty()) {
					new CustomToast(getActivity(), -1, R.string.please_enter_text, false);
					return;
				} else {
					App.hideKeyboard(getActivity());
				}
				ClientAPI.getCommentService().addComment(getActivity(), 
						document.getId(), partId, partTitle, addComment.getText().toString(), ScreenLocker.LoadingType.MANUAL, (LoadingListener) getActivity(), new ServiceCallback<Comment>() {
					@Override
					public void onResponse(Comment comment, Meta meta) {
						// The returned comment gets App.USER as its author so getView and the
						// own-comment check can read a user for it.
						comment.setUser(App.USER);
						adapter.store.add(comment);
						adapter.notifyDataSetChanged();
						addComment.setText("");
						// The count must be updated before the lookup below, because
						// updatePartStatistics may add the statistic that getUpdatedPartStatistic
						// then finds.
						updatePartStatistics(comment);
						partStatisticUpdateListener.onPartStatisticUpdate(getUpdatedPartStatistic());
						new CustomToast(getActivity(), -1, R.string.thanks_for_your_comment);
					}

					@Override
					public void onError(ServiceException error) {
						if (error.getCode() == ServiceErrorCode.UNAUTHORIZED || error.getCode() == ServiceErrorCode.FORBIDDEN
								|| error.getCode() == ServiceErrorCode.AUTH_FAILURE_ERROR || error.getCode() == ServiceErrorCode.NOT_ACCEPTABLE) {
							App.USER = null;
							new CustomToast(getActivity(), -1, R.string.session_has_expired_please_login);
							updateFooterView(getActivity().getLayoutInflater());
						}
					}
				});
			}
		});
	}

	/**
	 * Returns the first statistic of the document whose part id equals this fragment's partId, or
	 * null if the part has none.
	 */
	private PartStatistic getUpdatedPartStatistic() {
		for (PartStatistic model : document.getRelations().getPartStatistics()) {
			if (model.getPartId().equals(partId)) {
				return model;
			}
		}
		return null;
	}

	/**
	 * Matches on the comment's own part id. A matching part without a comments entry gets one with
	 * count 1, an existing entry goes up by one (3 becomes 4), and when no part matches a new
	 * statistic is appended.
	 */
	private void updatePartStatistics(Comment comment) {
		for (PartStatistic model : document.getRelations().getPartStatistics()) {
			if (model.getPartId().equals(comment.getPartId())) {
				if (model.getComments() == null) {
					PartStatistic.PartStatisticEntry commentsEntry = new PartStatistic.PartStatisticEntry();
					commentsEntry.setCount(1);
					model.setComments(commentsEntry);
				} else {
					model.getComments().setCount(model.getComments().getCount() + 1);
				}
				return;
			}
		}
		addNewPartStatistic(comment);
	}

	/**
	 * Builds a statistic with a count of 1 and the comment's thread href, and appends it to the
	 * document's list so later lookups find it.
	 */
	private void addNewPartStatistic(Comment comment) {
		PartStatistic newPartStatistic = new PartStatistic();
		PartStatistic.PartStatisticEntry commentsEntry = new PartStatistic.PartStatisticEntry();
		commentsEntry.setCount(1);
		commentsEntry.setHref(comment.getThread().getHref());
		newPartStatistic.setComments(commentsEntry);
		newPartStatistic.setPartId(comment.getPartId());
		document.getRelations().getPartStatistics().add(newPartStatistic);
	}

	/**
	 * On success the fetched thread replaces the field, authors are joined onto comments, the
	 * thread is stored in the arguments under "comments", and the adapter is pointed at its
	 * comment list.
	 */
	private void fetchData() {
		ClientAPI.getCommentService().getCommentsByURL(getActivity(), commentsUrl, ScreenLocker.LoadingType.MANUAL, (LoadingListener) getActivity(), new ServiceCallback<Comments>() {
			@Override
			public void onResponse(Comments comments, Meta meta) {
				DocumentUserCommentsFragment.this.comments = comments;
				setUserReferences();
				getArguments().putSerializable("comments", DocumentUserCommentsFragment.this.comments);
				adapter.store = comments.getComments();
				adapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Indexes authors by user id, where a later author with the same id replaces an earlier one,
	 * then gives each comment its author. A comment whose author is missing gets a null user,
	 * which getCommentText and getView check for.
	 */
	private void setUserReferences() {
		Map<String, User> authorsMap = new HashMap<>();
		for (User model : comments.getAuthors()) {
			authorsMap.put(model.getUserId(), model);
		}
		for (Comment model : comments.getComments()) {
			model.setUser(authorsMap.get(model.getUserId()));
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("comments", comments);
	}

	/**
	 * The part title is rendered as HTML, and a null title shows as empty. Tapping the header
	 * replaces this fragment with the comments info fragment, passing only doc_uid and not adding
	 * the change to the back stack.
	 */
	private void setUpHeader(View itemLayout) {
		TextView commentGroupTitle = (TextView) itemLayout.findViewById(R.id.comment_group_title);
		commentGroupTitle.setText(partTitle != null ? Html.fromHtml(partTitle) : "");
		itemLayout.findViewById(R.id.comments_header_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DocumentCommentsInfoFragment fragment = new DocumentCommentsInfoFragment();
				Bundle args = new Bundle();
				args.putString("doc_uid", getArguments().getString("doc_uid"));
				fragment.setArguments(args);
				FragmentTransaction transaction = getFragmentManager().beginTransaction();
				transaction.replace(R.id.detailed_menu_container, fragment);
				transaction.commit();
			}
		});
	}

	/**
	 * When the author has a full name, it comes first in bold black followed by a newline, then
	 * the marked-up comment text. For the name "Ann", both spans cover 0 to 3 and the body starts
	 * at index 4.
	 */
	private SpannableStringBuilder getCommentText(Comment comment) {
		SpannableStringBuilder ssb = new SpannableStringBuilder();
		if (comment.getUser() != null && comment.getUser().getFullName() != null) {
			ssb.append(comment.getUser().getFullName());
			ForegroundColorSpan fcs = new ForegroundColorSpan(Color.BLACK);
			StyleSpan bss = new StyleSpan(Typeface.BOLD);
			ssb.setSpan(fcs, 0, comment.getUser().getFullName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.setSpan(bss, 0, comment.getUser().getFullName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			ssb.append("\n");
		}
		ssb.append(MarkupUtils.getMarkupText(comment.getText(), getActivity()));
		return ssb;
	}

	/**
	 * Implemented by the fragment in the document container to receive the part statistic after a
	 * comment is added or deleted.
	 */
	public interface OnPartStatisticUpdateListener {
		public void onPartStatisticUpdate(PartStatistic updatedPartStatistic);
	}

	/**
	 * getItem and getCount read store instead of ArrayAdapter's internal list, so assigning a new
	 * store list and calling notifyDataSetChanged is enough to show it.
	 */
	private class UserCommentsListAdapter extends ArrayAdapter<Comment> {

		private List<Comment> store;
		private LayoutInflater inflater;

		public UserCommentsListAdapter(Context context, LayoutInflater inflater, int resource, List<Comment> objects) {
			super(context, resource, objects);
			this.store = objects;
			this.inflater = inflater;
		}

		@Override
		public Comment getItem(int position) {
			return store.get(position);
		}

		@Override
		public int getCount() {
			return store.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommentHolder itemHolder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.document_comment_item_wrapper, parent, false);
				itemHolder = new CommentHolder();
				itemHolder.user_avatar = (NetworkImageView) convertView.findViewById(R.id.user_avatar);
				itemHolder.user_avatar.setDefaultImageResId(R.drawable.profile_photo);
				itemHolder.comment = (TextView) convertView.findViewById(R.id.comment);
				itemHolder.comment_date = (TextView) convertView.findViewById(R.id.comment_date);
				itemHolder.comment_rating = (TextView) convertView.findViewById(R.id.comment_rating);
				itemHolder.comment_rate = (TextView) convertView.findViewById(R.id.comment_rate);
				convertView.setTag(itemHolder);
			} else
				itemHolder = (CommentHolder) convertView.getTag();
			final Comment item = store.get(position);
			if (item.getUser() != null && item.getUser().getAvatar() != null) {
				itemHolder.user_avatar.setImageUrl(item.getUser().getAvatar().getValue(), RequestQueue.getInstance(getActivity()).getImageLoader());
			}
			itemHolder.comment.setText(getCommentText(item));
			itemHolder.comment_date.setText(item.getCreateDate());
			if (item.getRating().size() > 0) {
				itemHolder.comment_rating.setVisibility(View.VISIBLE);
				itemHolder.comment_rating.setText(String.valueOf(item.getRating().size()));
			} else {
				itemHolder.comment_rating.setVisibility(View.GONE);
			}
			if (App.USER != null) {
				itemHolder.comment_rate.setVisibility(View.VISIBLE);
				itemHolder.comment_rate.setText(item.getRating().contains(App.USER.getUserId()) ? "- 1" : "+ 1");
				setRateListener(itemHolder, item);
			} else {
				itemHolder.comment_rate.setVisibility(View.GONE);
			}
			return convertView;
		}

		/**
		 * Toggles the user's id in the rating and redraws before the request is sent, so the label
		 * changes at once; the success callback keeps that state.
		 */
		private void setRateListener(final CommentHolder itemHolder, final Comment item) {
			itemHolder.comment_rate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (itemHolder.comment_rate.getText().equals("- 1")) {
						item.getRating().remove(App.USER.getUserId());
					} else {
						item.getRating().add(App.USER.getUserId());
					}
					adapter.notifyDataSetChanged();
					ClientAPI.getCommentService().rateComment(getActivity(), item.getRate().getHref(), ScreenLocker.LoadingType.MANUAL,
							(LoadingListener) getActivity(), new ServiceCallback<Comment>() {
								@Override
								public void onResponse(Comment result, Meta meta) {
								}

								@Override
								public void onError(ServiceException error) {
									// The row was redrawn after the local toggle, so its label no
									// longer tells the old state; the rating itself does.
									if (!item.getRating().contains(App.USER.getUserId())) {
										item.getRating().add(App.USER.getUserId());
									} else {
										item.getRating().remove(App.USER.getUserId());
									}
									adapter.notifyDataSetChanged();
									if (error.getCode() == ServiceErrorCode.UNAUTHORIZED || error.getCode() == ServiceErrorCode.FORBIDDEN
											|| error.getCode() == ServiceErrorCode.AUTH_FAILURE_ERROR || error.getCode() == ServiceErrorCode.NOT_ACCEPTABLE) {
										App.USER = null;
										new CustomToast(getActivity(), -1, R.string.session_has_expired_please_login);
										updateFooterView(getActivity().getLayoutInflater());
									}
								}
							});
				}
			});
		}

	}

	/**
	 * Caches a row's subviews so a recycled row skips the findViewById lookups.
	 */
	private class CommentHolder {
		NetworkImageView user_avatar;
		TextView comment;
		TextView comment_date;
		TextView comment_rating;
		TextView comment_rate;
	}

}
