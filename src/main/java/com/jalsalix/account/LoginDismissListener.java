/*
 * Cancels the login when the login-failed dialog is dismissed, so the activity finishes with a
 * cancelled result.
 */
package com.jalsalix.account;

import android.content.DialogInterface;

class LoginDismissListener implements DialogInterface.OnDismissListener {
    final LoginActivity activity;

    LoginDismissListener(LoginActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.cancelLogin();
    }
}
