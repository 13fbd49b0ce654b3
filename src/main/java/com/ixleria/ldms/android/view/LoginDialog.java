/*
 * Shows a login dialog whose submit button sends the entered user name and password to the user
 * service. On success it records the login in App, hides the keyboard, closes the dialog and
 * notifies an optional LoginCallBack. Tapping the right drawable of the password field swaps the
 * login dialog for a password reset dialog; cancelling the reset shows the same login dialog
 * instance again, while a successful reset request only closes the reset dialog. Bad-credential
 * and unknown-address errors become toasts, and other errors go to the ServiceCallback's own
 * onError. Toasts and keyboard handling cast the context to Activity, so callers must pass an
 * Activity.
 */
package com.ixleria.ldms.android.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixleria.ldms.android.App;
import com.ixleria.ldms.android.R;
import com.ixleria.ldms.android.api.ClientAPI;
import com.ixleria.ldms.android.api.model.ServiceException;
import com.ixleria.ldms.android.api.model.user.LoginUser;
import com.ixleria.ldms.android.api.service.common.ScreenLocker;
import com.ixleria.ldms.android.api.service.common.ServiceCallback;
import com.ixleria.ldms.android.api.service.common.ServiceErrorCode;
import com.ixleria.ldms.android.api.service.model.Meta;
import com.ixleria.ldms.android.listener.DrawableClickListener;
import com.ixleria.ldms.android.utils.CustomToast;

public class LoginDialog extends Dialog {

    public LoginDialog(Context context) {
        super(context);
    }

    /**
     * Builds and shows a new dialog on each call; only the listeners hold a reference to it, so
     * callers get no handle to close it.
     */
    public static void show(final Context context, final LoginCallBack callBack) {
        final LoginDialog loginDialog = new LoginDialog(context);
        loginDialog.setTitle(context.getResources().getString(R.string.authorization));
        loginDialog.setContentView(R.layout.login_dialog);
        loginDialog.setCancelable(true);

        // The right drawable of the user name field clears it
        final EditText userName = (EditText) loginDialog.findViewById(R.id.user_name);
        userName.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(userName) {
            @Override
            public boolean onDrawableClick() {
                userName.setText("");
                return true;
            }
        });

        // The right drawable of the password field opens the password reset dialog
        final EditText password = (EditText) loginDialog.findViewById(R.id.password);
        password.setOnTouchListener(new DrawableClickListener.RightDrawableClickListener(password) {
            @Override
            public boolean onDrawableClick() {
                showPasswordResetWindow(loginDialog, context);
                return true;
            }
        });

        Button submit = (Button) loginDialog.findViewById(R.id.login_submit);
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Each tap sends a new request with the field contents at that moment.
                ClientAPI.getUserService().login(
                        context, userName.getText().toString(),
                        password.getText().toString(),
                        ScreenLocker.LoadingType.DEFAULT, null,
                        new ServiceCallback<LoginUser>() {
                            @Override
                            public void onResponse(LoginUser user, Meta meta) {
                                // The credentials are read from the fields again when the response
                                // arrives, so App.onLogin gets whatever the fields hold then,
                                // which may differ from what was sent.
                                App.onLogin(user, userName.getText().toString(), password.getText().toString(), context.getApplicationContext());
                                App.hideKeyboard((Activity)context);
                                loginDialog.dismiss();
                                if (callBack != null) {
                                    callBack.onLogin();
                                }
                            }

                            @Override
                            public void onError(ServiceException exception) {
                                // Unauthorized and forbidden are both reported as a wrong user
                                // name or password; any other code falls back to the default
                                // handling in ServiceCallback.
                                if ((exception.getCode() == ServiceErrorCode.UNAUTHORIZED)
                                    || (exception.getCode() == ServiceErrorCode.FORBIDDEN)) {
                                    new CustomToast((Activity)context, R.string.username_or_password_is_incorrect);
                                } else {
                                    super.onError(exception);
                                }
                            }
                        }
                );
            }
        });
        loginDialog.show();
    }

    /**
     * Dismissing rather than discarding the login dialog keeps its instance and typed text, so the
     * cancel button can show it again.
     */
    private static void showPasswordResetWindow(final LoginDialog loginDialog, final Context context) {
        loginDialog.dismiss();

        final Dialog resetDialog = new Dialog(context);
        resetDialog.setTitle(context.getResources().getString(R.string.reset_password));
        resetDialog.setContentView(R.layout.password_reset_dialog);
        resetDialog.setCancelable(true);

        Button cancel = (Button) resetDialog.findViewById(R.id.cancel_reset);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetDialog.dismiss();
                loginDialog.show();
            }
        });

        final EditText mail = (EditText) resetDialog.findViewById(R.id.mail);
        Button send = (Button) resetDialog.findViewById(R.id.reset_password);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClientAPI.getUserService().passwordReset(context,
                        mail.getText().toString(), new ServiceCallback<com.ixleria.ldms.android.api.model.Void>() {

                            @Override
                            public void onResponse(com.ixleria.ldms.android.api.model.Void empty, Meta meta) {
                                // Only the reset dialog closes here; the login dialog is not
                                // reopened.
                                new CustomToast((Activity)context, 0, R.string.password_reset_request_was_sent_to_mail);
                                resetDialog.dismiss();
                            }

                            @Override
                            public void onError(ServiceException exception) {
                                // NOT_FOUND is reported as an unknown mail address; any other code
                                // uses the default handling.
                                if (exception.getCode() == ServiceErrorCode.NOT_FOUND) {
                                    new CustomToast((Activity)context, R.string.email_address_not_found);
                                } else {
                                    super.onError(exception);
                                }
                            }
                        });
            }
        });

        resetDialog.show();
    }

    /**
     * Implemented by callers that need to react to a successful login; it runs after the dialog
     * has been dismissed.
     */
    public interface LoginCallBack {
        public void onLogin();
    }
}
