/*
 * Shows search instructions as HTML in a WebView. The first time, it fetches them from the URL
 * passed as the "instructionsUrl" extra and keeps the returned body in content. That body is
 * stored in the instance state, so a recreated activity loads it again without a new request. If
 * the response's language differs from the app language a toast warns, but the body is still
 * shown; a failed request only shows a toast.
 */
package com.ixleria.ldms.android.activity;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.WebView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.api.service.users.AdditionalInfo;
import com.ixleria.ldms.android.api.service.users.AdditionalInfoType;
import com.ixleria.ldms.android.utils.CustomToast;
import com.google.analytics.tracking.android.EasyTracker;

public class SearchInstructionActivity extends BaseActivity {
	private WebView webView;
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.conditions_activity);
		setTitle(getResources().getString(R.string.search_instruction));

		webView = (WebView) findViewById(R.id.conditions_view);

		if (savedInstanceState != null) {
			content = savedInstanceState.getString("content");
		}

		// content stays null on a fresh start and also when the state was saved before the request
		// finished, so both cases fetch again.
		if (content != null) {
			webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
		} else {
			setUpWebView(getIntent().getStringExtra("instructionsUrl"));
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

	private void setUpWebView(String instructionsUrl) {
		ClientAPI.getUserService().getAdditionalInfo(this, instructionsUrl, AdditionalInfoType.SEARCH_INSTRUCTIONS, new ServiceCallback<AdditionalInfo>() {
			@Override
			public void onResponse(AdditionalInfo response, Meta meta) {

				// A missing language counts as a mismatch; in either case the body below is still
				// loaded.
				if (response.getLanguage() == null || !response.getLanguage().equals(App.getAppLang())) {
					new CustomToast(SearchInstructionActivity.this, -1, R.string.can_not_load_data_in_requested_language);
				}

				// Kept so onSaveInstanceState can carry the body over a recreation.
				content = response.getBody();
				webView.loadDataWithBaseURL(null, response.getBody(), "text/html", "utf-8", null);
			}

			@Override
			public void onError(ServiceException error) {
				new CustomToast(SearchInstructionActivity.this, 0, R.string.can_not_load_data);
			}
		});
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// A null is stored when nothing has loaded yet, which makes the next onCreate fetch again.
		outState.putSerializable("content", content);
	}
}
