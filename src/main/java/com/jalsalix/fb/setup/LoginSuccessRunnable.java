/*
 * Logs a successful login and starts a new profile update task, created as an inner class of the
 * setup activity.
 */
package com.jalsalix.fb.setup;

import galralio.Logger;

class LoginSuccessRunnable implements Runnable
{
    final SetupActivity activity;

    LoginSuccessRunnable(SetupActivity a)
    {
        activity = a;
    }

    @Override
    public void run()
    {
        Logger.debug(SetupActivity.TAG, "login success");
        activity.new ProfileUpdateTask(activity).execute();
    }
}
