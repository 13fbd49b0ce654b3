/*
 * Asks whether to go ahead with a large download without Wi-Fi, and calls the subclass's onAgree
 * only when the user answers yes.
 */
package com.ixleria.ldms.android.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixleria.ldms.android.R;

public abstract class WiFiAlertDialog extends AlertDialog.Builder {
    /**
     * Constructing an instance builds and shows the dialog, so callers have no separate show step.
     */
    public WiFiAlertDialog(Context context) {
        super(context);
        initAndShow();
    }

    private void initAndShow() {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancel only dismisses. The default branch dismisses for any other button, though
                // only yes and cancel are set.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        onPositiveAction(dialog);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        onNegativeAction(dialog);
                        break;
                    default:
                        dialog.dismiss();
                }

            }
        };
        setPositiveButton(R.string.yes, onClickListener);
        setNegativeButton(R.string.cancel, onClickListener);
        setTitle(R.string.wifi_not_available);
        setMessage(R.string.large_document_download_confirmation);
        show();
    }

    private void onPositiveAction(DialogInterface dialog) {
        dialog.dismiss();
        onAgree();
    }

    private void onNegativeAction(DialogInterface dialog) {
        dialog.dismiss();
    }

    public abstract void onAgree();
}
