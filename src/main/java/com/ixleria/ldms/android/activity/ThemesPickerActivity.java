/*
 * Lets the user choose which themes, or labels, to subscribe to. The available labels come from
 * the home service's metadata on first creation, or from the saved instance state after
 * recreation. Each label is wrapped in a Theme marked checked when the current user's subscribed
 * labels contain its key. Saving sends the adapter's checked themes to the user service; on
 * success the returned list becomes the user's subscriptions and the screen closes.
 */
package com.ixleria.ldms.android.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.ListView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.adapter.profile.ThemesListAdapter;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.home.ItemValue;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.utils.CustomToast;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ThemesPickerActivity extends BaseActivity {
	private static final String THEMES = "themes";

	private ThemesListAdapter adapter;
	private List<ItemValue> themes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.themes_picker_activity);
		setTitle(getResources().getString(R.string.thematic_subscription));

		// This has to run before the branches below, because they fill the adapter it creates.
		setUpListView();

		if (savedInstanceState != null) {
			// Only the raw label list is restored; checkmarks are worked out again by getThemes
			// from the user's subscriptions.
			themes = (List<ItemValue>) savedInstanceState.getSerializable(THEMES);
			adapter.getThemes().addAll(getThemes());
			adapter.notifyDataSetChanged();
		} else {
			themes = ClientAPI.getHomeService().getMetaData().getLabels();
			adapter.getThemes().addAll(getThemes());
			adapter.notifyDataSetChanged();
		}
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

	private void setUpListView() {
		final ListView listView = (ListView) findViewById(R.id.themes_list);
		// The adapter starts with an empty list, and onCreate then adds the wrapped themes to it.
		adapter = new ThemesListAdapter(this, getLayoutInflater(), new ArrayList<Theme>());

		listView.setAdapter(adapter);

		adapter.notifyDataSetChanged();

	}

	private List<Theme> getThemes() {
		List<Theme> themesList = new ArrayList<>();

		for (ItemValue itemValue : themes) {
			Theme theme = new Theme();
			// Labels are matched by key against App.USER, which must be set here; a null
			// subscription list leaves every theme unchecked.
			theme.checked = App.USER.getSubscribedLabels() != null && App.USER.getSubscribedLabels().contains(itemValue.getKey());
			theme.value = itemValue;

			themesList.add(theme);
		}

		return themesList;
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// The cast relies on the list held in themes being Serializable so it can be put in the
		// bundle.
		outState.putSerializable(THEMES, (Serializable) themes);
	}

	public void onThemesSaveClick(View view) {
		ClientAPI.getUserService().subscribe(this, adapter.getCheckedThemes(), new ServiceCallback<List<String>>() {
			@Override
			public void onResponse(List<String> response, Meta meta) {
				new CustomToast(ThemesPickerActivity.this, -1, R.string.thematic_subscription_success);
				
				// The server's returned list replaces the local subscriptions, so the next time
				// the picker opens its checkmarks match what was saved.
				App.USER.setSubscribedLabels(response);

				finish();
			}

			@Override
			public void onError(ServiceException error) {
				// Only these two codes sign the user out and close the screen; any other error
				// goes to ServiceCallback's own onError.
				if (error.getCode() == ServiceErrorCode.UNAUTHORIZED || error.getCode() == ServiceErrorCode.FORBIDDEN) {
					new CustomToast(ThemesPickerActivity.this, -1, R.string.please_login);
					App.USER = null;
					ThemesPickerActivity.this.finish();
					return;
				} else {
					super.onError(error);
				}
			}
		});
	}

	/**
	 * Pairs one label with its checkbox state; the adapter reads and changes the checked flag.
	 */
	public static class Theme {
		public boolean checked;
		public ItemValue value;
	}
}
