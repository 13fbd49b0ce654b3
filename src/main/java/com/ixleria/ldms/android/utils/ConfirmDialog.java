/*
 * A yes/no AlertDialog.Builder that builds and shows its dialog in the constructor, so creating a
 * subclass instance with new is all a caller needs to do. The subclass's onAgree or onCancel runs
 * after the dialog is dismissed.
 */
package com.ixleria.ldms.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ixleria.ldms.android.R;

/**
 * Yes/no question shown right away on construction, like WiFiAlertDialog. The agree button
 * calls onAgree; the other button or cancelling the dialog calls onCancel.
 */
public abstract class ConfirmDialog extends AlertDialog.Builder {

    /**
     * Uses the app's yes and no strings as the button labels.
     */
    public ConfirmDialog(Activity activity, int messageRes, int titleRes) {
        this(activity, messageRes, titleRes, R.string.yes, R.string.no);
    }

    public ConfirmDialog(Activity activity, int messageRes, int titleRes, int agreeRes, int cancelRes) {
        super(activity);
        setTitle(titleRes);
        setMessage(messageRes);
        setPositiveButton(agreeRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismiss before the callback, so the dialog is closed whatever onAgree then does.
                dialog.dismiss();
                onAgree();
            }
        });
        setNegativeButton(cancelRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                onCancel();
            }
        });
        // Back or any other cancel closes the dialog without a button click; this routes that to
        // onCancel too. The buttons only dismiss, which does not fire this listener, so one
        // callback runs per dialog.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                ConfirmDialog.this.onCancel();
            }
        });
        // Runs inside the constructor, before subclass fields are set. The callbacks only run
        // later, on a click or cancel.
        show();
    }

    public abstract void onAgree();

    public abstract void onCancel();
}
