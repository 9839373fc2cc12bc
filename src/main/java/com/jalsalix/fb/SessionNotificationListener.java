/*
 * Success callback for a session notification from the band. It records on the activity whether a
 * session is active and switches the start-session menu item. A running session gets the started
 * stopwatch icon with the view label, and a stopped one the stopped icon with the start label.
 * When the menu has no such item, sessionActive is left unchanged.
 */
package com.jalsalix.fb;

import android.view.MenuItem;

import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.SessionNotification;

import galralio.Logger;

class SessionNotificationListener implements SuccessCallback<SessionNotification> {
    final MainActivity activity;
    SessionNotificationListener(MainActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onSuccess(SessionNotification notification) {
        Logger.debug(MainActivity.TAG, "Session state = " + notification);
        final MenuItem menuItem = activity.optionsMenu.findItem(R.id.start_session);
        if(menuItem != null){
            if(notification.sessionActive){
                Logger.debug(MainActivity.TAG, "Session state = " + notification.sessionActive);
                activity.sessionActive = true;
                menuItem.setIcon(R.drawable.session_stopwatch_started);
                menuItem.setTitle(R.string.sessions_view_button_label);
            }else {
                Logger.debug(MainActivity.TAG, "Session state = " + notification.sessionActive);
                activity.sessionActive = false;
                menuItem.setIcon(R.drawable.session_stopwatch_stopped);
                menuItem.setTitle(R.string.sessions_start_button_label);
            }
        }
    }
}
