/*
 * Watches the sync stats URI and turns changes into onSyncStarted and onSyncFinished callbacks for
 * subclasses. The constructor registers the observer and posts an InitialSyncCheck, which sets
 * syncInProgress from a query and fires the matching callback. Later change notices rerun the same
 * query and fire a callback only when the state flips.
 */
package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import galralio.Logger;

public abstract class SyncStatusObserver extends ContentObserver {
    private static final String LOG_TAG = SyncStatusObserver.class.getSimpleName();

    private ContentResolver resolver;

    /**
     * Starts true, so a change notice that arrives before the initial check and finds no running
     * sync fires onSyncFinished.
     */
    boolean syncInProgress = true;

    public SyncStatusObserver(ContentResolver resolver, Handler handler) {
        super(handler);
        this.resolver = resolver;
        registerObserver();

        // Posted rather than run inline, so the first query and callback run later on the
        // handler's thread.
        handler.post(new InitialSyncCheck(this));
    }

    public void registerObserver() {
        resolver.registerContentObserver(SyncStatsContract.SYNC_STATS_URI, true, this);
    }

    public void unregisterObserver() {
        resolver.unregisterContentObserver(this);
    }

    /**
     * Ignores self-caused changes and notices without a URI; every other notice goes to the
     * transition check below.
     */
    @Override
    public void onChange(boolean selfChanged, Uri uri) {
        if (!selfChanged && uri != null) {
            onChange(selfChanged);
        }
    }

    /**
     * Synchronized so that two notices cannot interleave between reading the previous state and
     * storing the new one; an unchanged state fires nothing.
     */
    @Override
    public synchronized void onChange(boolean selfChanged) {
        if (!selfChanged) {
            boolean previousSyncState = syncInProgress;
            syncInProgress = checkSyncInProgress();

            if (previousSyncState && !syncInProgress) {
                onSyncFinished();
            } else if (!previousSyncState && syncInProgress) {
                onSyncStarted();
            }
        }
    }

    /**
     * True when at least one row has status 0; a null or empty cursor means no sync is running.
     * The loop only logs the authority ids it finds.
     */
    final boolean checkSyncInProgress() {
        boolean inProgress = true;
        // sync status 0 marks a sync that is still running
        Cursor inProgressCursor =
                resolver.query(SyncStatsContract.SYNC_STATS_URI, new String[]{
                                "sync_authority_id",
                                "sync_status"
                        },
                        "sync_status == ?",
                        new String[]{Integer.toString(0)},
                        null);

        try {
            StringBuilder outString = new StringBuilder("Current syncs: ");
            if (inProgressCursor == null || !inProgressCursor.moveToFirst()) {
                Logger.info(LOG_TAG, "No syncs in progress");
                inProgress = false;
            } else {
                do {
                    String syncAuthority =
                            inProgressCursor.getString(
                                    inProgressCursor
                                            .getColumnIndexOrThrow(
                                                    "sync_authority_id"
                                            )
                            );
                    outString.append(syncAuthority).append(", ");
                } while (inProgressCursor.moveToNext());

                Logger.info(LOG_TAG, outString.toString());
            }
        } finally {
            if (inProgressCursor != null) {
                inProgressCursor.close();
            }
        }

        return inProgress;
    }

    public abstract void onSyncStarted();

    public abstract void onSyncFinished();
}
