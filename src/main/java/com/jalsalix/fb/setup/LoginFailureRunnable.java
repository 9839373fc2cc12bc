/*
 * Logs a login failure with a new Throwable so the log records a stack trace, then removes the
 * loading overlay so the user can try again.
 */
package com.jalsalix.fb.setup;

import galralio.Logger;

class LoginFailureRunnable implements Runnable
{
    final SetupActivity activity;

    LoginFailureRunnable(SetupActivity a)
    {
        activity = a;
    }

    @Override
    public void run()
    {
        Logger.error(SetupActivity.TAG, "Received login failure from Authenticator", new Throwable());

        // unleash user and allow them to try again.
        activity.setLoadingOverlay(false);
    }
}
