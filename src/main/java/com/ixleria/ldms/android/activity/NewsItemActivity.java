/*
 * Shows one news item handed over in the launching intent as a Serializable under C.NEWS. Its
 * title goes in the action bar, its HTML text in a WebView with JavaScript enabled, and its
 * creation date under a label; start and stop are also reported to analytics.
 */
package com.ixleria.ldms.android.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.webkit.WebView;
import android.widget.TextView;

import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.home.News;
import com.ixleria.ldms.android.utils.C;
import com.google.analytics.tracking.android.EasyTracker;

public class NewsItemActivity extends BaseActivity {
	private News news;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before the layout is set because the action-bar title and both init methods below
		// use this field.
		news = (News) getIntent().getSerializableExtra(C.NEWS);

		setContentView(R.layout.news_item_activity);

		getActionBar().setTitle(news.getTitle());

		initWebView();
		initPublishDateView();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		WebView webView = (WebView) findViewById(R.id.news_web_view);
		webView.getSettings().setJavaScriptEnabled(true);
		// The HTML comes from the item's text string, not from a URL, so no base URL is given.
		webView.loadDataWithBaseURL(null, news.getText(), "text/html", "utf-8", null);
	}

	private void initPublishDateView() {
		TextView publishDate = (TextView) findViewById(R.id.news_publish_date_view);
		// The date is appended after the label and a single space, in whatever form getCreatedDate
		// returns it.
		publishDate.setText(getString(R.string.publish_date_2) + " " + news.getCreatedDate());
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
}
