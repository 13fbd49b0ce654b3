/*
 * Shows the conditions HTML in a WebView. With no saved text, it requests the text from the user
 * service using the "conditionsUrl" extra. The returned body is kept in content and saved in the
 * instance state, so recreation reloads it without a new request. A missing or different language
 * from App.getAppLang() only triggers a toast, and the body is still shown. A failed request shows
 * only a toast.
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

public class ConditionsActivity extends BaseActivity {
    private WebView webView;
    /**
     * Stays null until a response arrives or the text is restored; onCreate uses it to choose
     * between loading and fetching.
     */
    private String content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conditions_activity);
        setTitle(getResources().getString(R.string.conditions));
        webView = (WebView) findViewById(R.id.conditions_view);

        if(savedInstanceState != null) {
            content = savedInstanceState.getString("content");
        }

        // Still null if the activity was recreated before the first response arrived, so the
        // request is made again.
        if(content != null) {
            webView.loadDataWithBaseURL(null, content, "text/html; charset=utf-8", "utf-8", null);
        } else {
            setUpWebView(getIntent().getStringExtra("conditionsUrl"));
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

    private void setUpWebView(String conditionsUrl) {

        ClientAPI.getUserService().getAdditionalInfo(this, conditionsUrl,
                AdditionalInfoType.CONDITIONS, new ServiceCallback<AdditionalInfo>() {
            @Override
            public void onResponse(AdditionalInfo additionalInfo, Meta meta) {
                if (additionalInfo.getLanguage() == null || !additionalInfo.getLanguage().equals(App.getAppLang())) {
                    // Only a warning: the body received is still loaded below.
                    new CustomToast(ConditionsActivity.this, -1, R.string.can_not_load_data_in_requested_language);
                }
                content = additionalInfo.getBody();
                webView.loadDataWithBaseURL(null, content, "text/html", "utf-8",null);
            }

            @Override
            public void onError(ServiceException ex) {
                new CustomToast(ConditionsActivity.this, 0, R.string.can_not_load_data);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written with putSerializable but read back with getString in onCreate; this works
        // because the stored value is a String or null.
        outState.putSerializable("content", content);
    }
}
