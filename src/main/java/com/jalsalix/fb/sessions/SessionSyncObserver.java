/*
 * Watches for the sync that follows a session stop. A URI whose last segment is a positive id
 * opens that session's detail screen. A null URI is logged as a failed sync and shows a short
 * toast unless the activity has already marked the session stopped.
 */
package com.jalsalix.fb.sessions;

import android.content.ContentUris;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.jalsalix.fb.R;

import galralio.Logger;

class SessionSyncObserver extends ContentObserver
{
    final SessionProgressActivity activity;


    SessionSyncObserver(SessionProgressActivity activity, Handler handler) {
        super(handler);
        this.activity = activity;
    }

    @Override
    public void onChange(boolean selfChange, Uri uri) {
        Logger.debug(SessionProgressActivity.logTag, "onChange called with uri = " + uri);
        super.onChange(selfChange, uri);

        if (uri != null) {
            // Reads the last path segment as the id; an id of 0 or below opens nothing, and a
            // segment that is not a number throws NumberFormatException.
            final long id = ContentUris.parseId(uri);
            if (id > 0) {
                activity.openSessionDetail(id);
            }
        } else {
            Logger.warn(SessionProgressActivity.logTag, "Session stop sync failed");

            if (!activity.sessionStopped) {

                Toast.makeText(activity.getApplicationContext(), activity.getString(R.string.session_stats_failed),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }
}
