/*
 * Records and reads sync history rows through the fuel provider. insertSyncStat opens a row with
 * the account, authority and start time, and updateSyncStat later fills in the end time and status
 * on the URI it returned. Two readers look up the last start time for a given status and detect a
 * run of recent failures.
 */
package com.jalsalix.fuel.data;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.List;

public class SyncStatsContract {
    public static final Uri SYNC_STATS_URI =
            FuelUris.baseUri.buildUpon().appendPath("sync_stats").build();

    public static Uri getSyncStatsUri(long id) {
        return SYNC_STATS_URI.buildUpon().appendPath(Long.toString(id)).build();
    }

    public static int getSyncStatsIdFromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        return Integer.parseInt(segments.get(1));
    }

    /**
     * Stamps the start with the current wall-clock time; end time and status stay unset until
     * updateSyncStat runs on the returned URI.
     */
    public static Uri insertSyncStat(ContentResolver resolver, String account, int authority) {
        ContentValues values = new ContentValues();

        values.put("account_name", account);

        values.put("sync_authority_id", authority);

        values.put("sync_start_utc_millis",
                System.currentTimeMillis());

        return resolver.insert(SYNC_STATS_URI, values);
    }

    /**
     * Writes end time and status to the row at syncUri and returns the row count the provider
     * reports as updated.
     */
    public static int updateSyncStat(
            ContentResolver resolver,
            Uri syncUri,
            long endTime,
            int syncResult
    ) {
        ContentValues values = new ContentValues();
        values.put("sync_end_utc_millis", endTime);
        values.put("sync_status", syncResult);
        return resolver.update(syncUri, values, null, null);
    }

    public static long getLastSyncStartTime(
            ContentResolver resolver,
            String accountName,
            int authorityId,
            int syncStatus
    ) {
        Bundle params = new Bundle();
        params.putString("account_name", accountName);
        params.putInt("sync_authority_id", authorityId);
        params.putInt("sync_status", syncStatus);

        Bundle result = resolver.call(FuelUris.baseUri, "com.jalsalix.fuel.sync_stats.method.lookup", null,
                params);
        // Returns 0 when the provider call gives no Bundle or the Bundle lacks the start time.
        return result != null ? result.getLong("sync_start_utc_millis",
                0) : 0;
    }

    public static boolean hasRepeatedSyncFailures(
            ContentResolver resolver,
            String accountName,
            int authorityId
    )
    {
        // Selects this account's syncs for the authority that started in the last 24 hours
        // (86400000 ms), newest first, so the loop sees the latest result first.
        Cursor repeatedFailures =
                resolver.query(SYNC_STATS_URI, new String[]{
                                "sync_status"
                        },
                        "account_name =? AND " +
                        "sync_authority_id=? AND " +
                        "sync_start_utc_millis" +
                        " >?", new String[]{
                                accountName,
                                Integer.toString(authorityId),
                                // syncs started within the last day
                                Long.toString(System.currentTimeMillis() -
                                        86400000L)
                        },
                        "sync_start_utc_millis" + " DESC");
        if (repeatedFailures != null && repeatedFailures.moveToFirst()) {
            int failCount = 0;
            try {
                // count the most recent consecutive failed syncs (status 2)
                do {
                    int syncStatus = repeatedFailures.getInt(0);

                    if (syncStatus != 2) {
                        break;
                    }
                    failCount++;
                } while (repeatedFailures.moveToNext());
            } finally {
                repeatedFailures.close();
            }

            // Only the unbroken run of status-2 rows at the newest end counts. Example: statuses
            // 2, 2, 2, 2, 0 from newest give 4 and return true, while 2, 0, 2, 2, 2 give 1 and
            // return false.
            return failCount >= 4;
        }

        // Reached when the cursor is null or empty; an empty cursor still has to be closed here.
        if (repeatedFailures != null) {
            repeatedFailures.close();
        }
        return false;
    }
}
