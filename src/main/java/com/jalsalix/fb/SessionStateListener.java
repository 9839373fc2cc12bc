/*
 * Success callback for the band's current session: an active session opens
 * SessionProgressActivity, while an inactive one shows a new SessionStartFragment through the
 * activity's showFragment with no tag.
 */
package com.jalsalix.fb;

import android.content.Context;
import android.content.Intent;

import com.jalsalix.fb.sessions.SessionProgressActivity;
import com.jalsalix.fb.sessions.SessionStartFragment;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.Session;

import galralio.Logger;

class SessionStateListener implements SuccessCallback<Session> {
    final MainActivity activity;
    SessionStateListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onSuccess(Session session) {
        if(session.sessionActive){
            Context context = activity.getApplicationContext();
            Intent intent = new Intent(context, SessionProgressActivity.class);
            // The intent is started from the activity, not from the application context it was
            // built with, so no new-task flag is needed.
            activity.startActivity(intent);
        }else{
            Logger.debug(MainActivity.TAG, "Display start session fragment");
            final SessionStartFragment fragment = SessionStartFragment.newInstance();
            if(fragment != null){
                activity.showFragment(fragment, null);
            }
        }
    }
}
