/*
 * Shows a single-choice dialog of service types and, when the user confirms a choice, opens a
 * purchase page in the browser built from the site URL, the user id, the chosen type's key and,
 * for ONE_DOC, the document. The constructor builds and shows the dialog itself and locks screen
 * orientation while it is open. Buy routes to onActionYes and Cancel to onActionCancel, and both
 * release the lock. The checked index is kept in a field that the list listener writes and Buy
 * reads.
 */
package com.ixleria.ldms.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.home.ServiceType;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.utils.C;
import com.ixleria.ldms.android.utils.URLUtils;

import java.util.List;

public class BuyingDialog extends AlertDialog.Builder {

    private Activity activity;
    private List<ServiceType> options;
    private Document document;
    /**
     * Index into options of the checked item; -1 means nothing is checked, and it is also passed
     * to setSingleChoiceItems so the list opens with no preselection.
     */
    private int selectedPosition = -1;
    private ScreenLocker locker;

    public BuyingDialog(final Activity activity, List<ServiceType> options, final Document document) {
        super(activity);

        // With null or empty options the constructor stops here: no title, buttons or list are set
        // and the dialog is never shown.
        if ((options == null) || (options.isEmpty()))
            return;

        this.activity = activity;
        this.options = options;
        this.document = document;

        setTitle(R.string.buy_unlimited_access);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onActionYes(dialog);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        onActionCancel(dialog);
                        break;
                }
            }
        };

        setPositiveButton(R.string.buy, listener);
        setNegativeButton(R.string.cancel, listener);

        // Labels come from getOptionLabels in the same order as options, so the index the listener
        // receives indexes options directly.
        setSingleChoiceItems(getOptionLabels(), selectedPosition, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                selectedPosition = which;
            }
        });
        setCancelable(true);

        // Keep the orientation fixed while the dialog is shown
        locker = new ScreenLocker(activity);
        locker.lockScreenOrientation();
        // Closing in any way (a button, the back key or an outside tap) releases the orientation lock.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                locker.unlockScreenOrientation();
            }
        });

        show();
    }

    private String[] getOptionLabels() {
        String[] labels = new String[options.size()];
        for (int i = 0; i < options.size(); i++) {
            labels[i] = options.get(i).getTitle();
        }
        return labels;
    }

    private void onActionYes(DialogInterface dialog) {

        // Buy with no item checked returns without opening anything.
        if (selectedPosition == -1)
            return;

        locker.unlockScreenOrientation();
        dialog.dismiss();

        ServiceType type = options.get(selectedPosition);

        // Open the purchase page on the site in a browser
        StringBuilder builder = new StringBuilder(C.URL.SITE_URL);
        // For example, with key ONE_DOC and a non-null document, the site URL is followed by
        // /document/buy? and the user_id, service_type, document_id and document_title parameters
        // in that order; any other key gets only the first two.
        builder.append("/").append("document/buy?");
        builder.append(URLUtils.getUrlParam("user_id", App.USER.getUserId(), false));
        builder.append(URLUtils.getUrlParam("service_type", type.getKey(), true));

        if (type.getKey().equals("ONE_DOC") && (document != null)) {
            builder.append(URLUtils.getUrlParam("document_id", document.getId(), true));
            String title = type.getKey().equals("ONE_DOC") ? URLUtils.getUrlParam("document_title", document.getTitle(), true) : "";
            builder.append(title);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(builder.toString()));

        activity.startActivity(intent);
    }

    private void onActionCancel(DialogInterface dialog) {
        locker.unlockScreenOrientation();
        dialog.dismiss();
    }
}
