/*
 * Decides whether a loaded document goes straight to the caller or first through a dialog, based
 * on its service messages. handleDocumentErrors acts on the first message with a known code.
 * Language-not-available shows a toast and continues. Can't-view opens a register/login dialog for
 * a logged-out user or a buy dialog for a logged-in one. Both dialogs lock screen orientation
 * while shown. Some dialog exits call the callback, while registering, buying and cancelling never
 * do.
 */
package com.ixleria.ldms.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.activity.UserFormActivity;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.document.Document;
import com.ixleria.ldms.android.api.model.home.MetaData;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.api.service.model.MetaMessage;
import com.ixleria.ldms.android.view.BuyingDialog;
import com.ixleria.ldms.android.view.LoginDialog;

/**
 * Class to handle document errors of different types
 */
public class DocumentErrorHandler {
    /**
     * Receives the document to show once handling lets the flow go on; after a login it is a
     * freshly loaded copy.
     */
    public interface DocumentErrorCallback {
        void onHandledErrors(Document doc);
    }

    /**
     * The callback runs synchronously on the toast and no-match paths, later from a button click
     * on the dialog paths, or not at all.
     */
    public static void handleDocumentErrors(Activity activity, Document document, Meta meta, DocumentErrorCallback callback) {
        //if meta contains exception messages
        for (MetaMessage message : meta.getMessages()) {
            if (message.getCode() == ServiceErrorCode.MESSAGE_CODE_LANGUAGE_NOT_AVAILABLE.getCode()) {
                new CustomToast(activity, activity.getResources().getString(R.string.can_not_load_data_in_requested_language));
                callback.onHandledErrors(document);
                return;
            } else if (message.getCode() == ServiceErrorCode.MESSAGE_CODE_CANT_VIEW_PUBLICATION.getCode()) {
                // A null App.USER marks a logged-out user and picks which dialog is offered.
                if (App.USER == null) {
                    //logged out user case
                    showDialog(activity, callback, document);
                } else {
                    //logged in user case
                    showBuyConfirmDialog(activity, callback, document);
                }
                // The dialog's buttons now own the callback, so the call below must not also run.
                return;
            }
        }
        // Reached when no message has either code, including when the message list is empty.
        callback.onHandledErrors(document);
    }

    private static void showDialog(final Activity activity, final DocumentErrorCallback callback, final Document document) {
        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.notification);

        dialog.setContentView(R.layout.document_cant_view_dialog);
        final TextView textView = (TextView) dialog.findViewById(R.id.notification);
        final String fullText = activity.getResources().getString(R.string.can_not_view_document);
        final String substring = activity.getResources().getString(R.string.comment_logged_out_info_register_substring);
        SpannableString spannableString = new SpannableString(fullText);
        // Every translation of the notice must contain the register substring, or indexOf gives -1
        // and setSpan rejects the negative start. Example: a substring of 8 characters at offset
        // 20 gets a span from 20 to 28.
        int registrationStart = fullText.indexOf(substring);
        spannableString.setSpan(getRegisterSpan(activity, dialog), registrationStart, registrationStart + substring.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // LinkMovementMethod is what routes taps in the TextView to the ClickableSpan.
        textView.setMovementMethod(LinkMovementMethod.getInstance());

        Button login = (Button) dialog.findViewById(R.id.login);
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginDialog.show(activity, new LoginDialog.LoginCallBack() {
                    @Override
                    public void onLogin() {
                        dialog.dismiss();
                        // Reloads the document under the new session; the onResponse parameter
                        // shadows the outer document, so the callback gets the reloaded copy.
                        ClientAPI.getDocumentsService().getDocument(activity,
                                document.getId(),
                                ScreenLocker.LoadingType.DEFAULT,
                                null,
                                new ServiceCallback<Document>(activity) {
                                    @Override
                                    public void onResponse(Document document, Meta meta) {
                                        callback.onHandledErrors(document);
                                    }
                                });
                    }
                });
            }
        });

        Button go = (Button) dialog.findViewById(R.id.go);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onHandledErrors(document);
            }
        });

        // Orientation stays locked while the dialog is up; the dismiss listener below unlocks it.
        final ScreenLocker screenLocker = new ScreenLocker(activity);
        screenLocker.lockScreenOrientation();

        // A dismiss listener covers every way this dialog closes, including back, the login path
        // and the register span.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                screenLocker.unlockScreenOrientation();
            }
        });

        dialog.show();
    }

    private static Object getRegisterSpan(final Activity activity, final Dialog dialog) {
        return new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Opens registration without calling the callback, so the document flow ends here.
                activity.startActivity(new Intent(activity, UserFormActivity.class));
                dialog.dismiss();
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
    }

    /**
     * Unlike showDialog, orientation is unlocked in each button handler and in a cancel listener
     * rather than on dismiss, so any new way to close this dialog needs its own unlock call.
     */
    private static void showBuyConfirmDialog(final Activity activity, final DocumentErrorCallback callback, final Document document) {
        final ScreenLocker locker = new ScreenLocker(activity);
        locker.lockScreenOrientation();

        final Dialog dialog = new Dialog(activity);
        dialog.setTitle(R.string.notification);

        dialog.setContentView(R.layout.document_cant_view_buy_dialog);

        Button go = (Button) dialog.findViewById(R.id.go);
        Button buy = (Button) dialog.findViewById(R.id.buy);
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                locker.unlockScreenOrientation();
                callback.onHandledErrors(document);
            }
        });

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetaData metaData = ClientAPI.getHomeService().getMetaData();
                dialog.dismiss();
                locker.unlockScreenOrientation();
                // The buying dialog takes over from here; the callback is never called on this
                // path.
                new BuyingDialog(activity, metaData.getServiceTypes(), document);
            }
        });


        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                locker.unlockScreenOrientation();
            }
        });
        dialog.show();
    }
}
