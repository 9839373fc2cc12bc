/*
 * Backfills older fuel history at low resolution. Each run records a sync-stat row of type 1,
 * fetches a token, and derives an end time from the earliest local sample and the profile's hi-res
 * epoch. It downloads activities from the start of the month six months before that end, up to the
 * end of the preceding day. When that download returns true, it also fetches low-resolution
 * samples for the same window. It then re-downloads daily summaries for the days holding sessions,
 * after getOldSessionTimestamps deletes their local samples. Failures are only counted in
 * syncResult, which decides the status written back and the repeated-failure flag.
 */
package com.jalsalix.fuel.sync;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.FuelContract;
import com.jalsalix.fuel.data.SyncStatsContract;
import com.jalsalix.profile.data.ProfileStore;

import galralio.ActivityDownloader;
import galralio.ActivitySampleParser;
import galralio.DailyRangeRequests;
import galralio.TimeUtils;
import galralio.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

public class LowResFuelSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = LowResFuelSyncAdapter.class.getSimpleName();

    /**
     * Configures a sync adapter using the given context
     * @param context used for retrieving data on behalf of the sync adapter
     * @param autoInitialize whether the sync adapter is initialized automatically
     */
    public LowResFuelSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     *
     * @param account the account to do the sync for
     * @param extras any data needed for the sync.  Can be null
     * @param authority the content provider authority specific to this sync adapter.
     * @param provider A ContentProvider client for the content provider pointed to by the authority.
     * @param syncResult Container for the results of the sync
     */
    @Override
    public void onPerformSync(final Account account, final Bundle extras,
                                final String authority,
                                final ContentProviderClient provider,
                                final SyncResult syncResult) {
        Logger.info(TAG, "Entering onPerformSync");

        // Record that we started syncing
        Uri syncStatUri = SyncStatsContract.insertSyncStat(getContext().getContentResolver(),
                account.name, 1);


        String authToken = null;
        try {
            authToken = AccountTokens.getAuthToken(getContext(), true);
        } catch (IOException e) {
            ++syncResult.stats.numIoExceptions;
        } catch (AuthenticatorException e) {
            ++syncResult.stats.numAuthExceptions;
        }

        if (authToken != null) {

            Time startTime = new Time("UTC");
            Time endTime = new Time("UTC");

            // The window ends at the earlier of the oldest stored sample and the hi-res epoch; see
            // getEndTime.
            long endTimeMillis = getEndTime(getContext());
            // The end must be at least one day after the first daily goal. Otherwise nothing is
            // downloaded, and the run closes its stat row as a success unless a token error was
            // counted.
            long firstDaySyncTime = ProfileStore.getFirstDailyGoalMillis(getContext()) + DateUtils.DAY_IN_MILLIS;
            Logger.info(TAG, "End millis: " + endTimeMillis + "\tFirst day: " + firstDaySyncTime);

            if (endTimeMillis >= firstDaySyncTime) {
                // The start goes six months back from the end, then moves to the start of that
                // month. With an end in month index 1, the month becomes -5; normalize rolls it to
                // index 7 of the previous year before startOfMonth runs.
                startTime.set(endTimeMillis);
                startTime.month -= 6;
                startTime.normalize(true);
                TimeUtils.startOfMonth(startTime);

                // The end is the day before the end time, pushed to that day's last moment. A
                // monthDay of 1 becomes 0, which normalize turns into the last day of the previous
                // month.
                endTime.set(endTimeMillis);
                endTime.set(endTimeMillis);
                --endTime.monthDay; // sync up to the end of yesterday
                endTime.normalize(true);
                TimeUtils.setToEndOfDay(endTime);

                try {
                    Logger.info(TAG, "Requesting download activities between " + startTime.format3339(false) +
                            " and " + endTime.format3339(false));
                    // The low- and high-resolution sample downloads run only when the activity
                    // download for the same window returns true.
                    if (ActivityDownloader.downloadActivitiesInRange(getContext(), authToken, syncResult,
                            startTime.toMillis(true), endTime.toMillis(true))) {
                       Logger.info(TAG, "Starting low res sample download between " + startTime.format3339(false) +
                                " and " + endTime.format3339(false));
                        ActivityDownloader.downloadLowResSamples(getContext(), authToken, syncResult, startTime,
                                endTime);
                        // Runs after the low-resolution download, so days holding sessions are
                        // cleared and refilled from daily summaries last.
                        downloadHiResSamples(authToken, syncResult);
                    } else {
                        Logger.info(TAG, "skipping low res sample download");
                    }

                } catch (InterruptedException e) {
                    // An interruption in either download is counted as an IO error, which marks
                    // the run as failed.
                    ++syncResult.stats.numIoExceptions;
                    Logger.error(TAG, "Interrupted.");
                }
            }

        } else {
            Logger.error(TAG, "Cannot sync because AccountUtils.getAuthToken() didn't return a token");
            // A token error was counted above; nothing else has run yet.
            if (syncResult.stats.numIoExceptions == 0 && syncResult.stats.numAuthExceptions == 0) {
                ++syncResult.stats.numAuthExceptions;
            }
        }

        // Record that we finished syncing (2 on failure, 1 on success)
        SyncStatsContract.updateSyncStat(getContext().getContentResolver(), syncStatUri,
                System.currentTimeMillis(),
                syncResult.hasError() ? 2 : 1);

        // Checked after the finish status is written, so the history for type 1 already includes
        // this run.
        syncResult.tooManyRetries = SyncStatsContract
                .hasRepeatedSyncFailures(getContext().getContentResolver(), account.name, 1);

        Logger.info(TAG, "Exiting onPerformSync");
    }

    /**
     * Picks the earlier of the two times and ignores an earliest-sample value of 0. For example,
     * early 1000 with epoch 5000 gives 1000, early 0 gives the epoch, and early 7000 with epoch
     * 5000 gives 5000.
     */
    private long getEndTime(final Context context) {
        Logger.info(TAG, "getting end time");
        long earlySampleTime = FuelContract.getEarliestSampleTime(context.getContentResolver());
        long hiResEpoch = ProfileStore.getHiResFuelEpoch(context);

        Logger.info(TAG, "early: " + earlySampleTime + "   hi res: " + hiResEpoch);

        return (earlySampleTime < hiResEpoch && earlySampleTime != 0) ? earlySampleTime : hiResEpoch;
    }

    /**
     * Downloads daily summaries for each day that getOldSessionTimestamps collects and applies
     * them through the content resolver. Those days' local samples are deleted before any request
     * is made.
     */
    private void downloadHiResSamples(final String authToken,
                                     final SyncResult syncResult) throws InterruptedException {
        List<Long> longSessions = getOldSessionTimestamps();

        Deque<RequestFuture<JSONObject>> futures =
                DailyRangeRequests.fetchDailySummaries(DailyRangeRequests.splitIntoRanges(longSessions),
                        getContext(), authToken, 1440);

        // Futures are taken from the head of the deque one at a time, and each get() blocks. An
        // ExecutionException counts an IO error and moves on, while an interruption propagates to
        // onPerformSync.
        while (!futures.isEmpty()) {
            try {
                JSONObject summaries = futures.pop().get();

                ActivitySampleParser.syncDailyActivity(summaries, getContext().getContentResolver(),
                        syncResult);
            } catch (ExecutionException e) {
                Logger.error(TAG, "Execution exception while downloading high res sample data", e);
                ++syncResult.stats.numIoExceptions;
            }
        }
    }

    /**
     * Finds the sessions that have fuel samples, deletes the samples covering each
     * session's days and collects the start of those days.
     *
     * @return A list of timestamps in UTC milliseconds of the start of each session's
     *         first and last day
     */
    private List<Long> getOldSessionTimestamps() {
        List<Long> emptyDays = new ArrayList<Long>();
        // DISTINCT drops repeated result rows, which come back ordered by idealized timestamp,
        // oldest first.
        Cursor cursor = getContext().getContentResolver()
                .query(ActivityContract.ACTIVITIES_WITH_SAMPLES_URI,
                        new String[] {
                                "DISTINCT (activities.idealized_timestamp) AS idealized_timestamp",
                                "duration"
                        }, null, null, "idealized_timestamp ASC");
        
        // A null cursor, or one with no rows, yields an empty list and deletes nothing; the cursor
        // is closed on both non-null paths.
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                try {
                    int timeIndex = cursor.getColumnIndexOrThrow("idealized_timestamp");
                    int durationIndex = cursor.getColumnIndexOrThrow("duration");

                    Time startTime = new Time("UTC");
                    do {
                        long time = cursor.getLong(timeIndex);
                        long duration = cursor.getLong(durationIndex);

                        // startTime is reused, first for the session's start day and then for its
                        // end day. For example, a session at 23:00 lasting two hours spans two
                        // days. Samples from the first day's start through the second day's end
                        // are deleted, and both days' starts are collected.
                        startTime.set(time);
                        Logger.info(TAG, "Session found on " + startTime.format3339(false));
                        TimeUtils.truncateToDay(startTime);
                        String day = startTime.format3339(false);
                        long millis = startTime.toMillis(true);

                        startTime.set(time + duration);
                        TimeUtils.setToEndOfDay(startTime);
                        String endDay = startTime.format3339(false);
                        long endMillis = startTime.toMillis(true);

                        // BETWEEN is inclusive, so samples exactly at the first day's start or at
                        // the end-of-day instant are removed too.
                        int count = getContext()
                                .getContentResolver()
                                .delete(FuelContract.activitySamplesUri,
                                        "idealized_timestamp BETWEEN ? AND ?",
                                        new String[] {
                                                Long.toString(millis),
                                                Long.toString(endMillis)
                                        });
                        Logger.info(TAG, "Deleted " + count + " samples from " + day + " to " + endDay);

                        // contains compares Long values, so a day shared by several sessions is
                        // listed once, and a session within a single day yields one entry.
                        if (!emptyDays.contains(millis)) {
                            emptyDays.add(millis);
                        }

                        // also add the start of the day the session ends on
                        TimeUtils.truncateToDay(startTime);
                        if (!emptyDays.contains(startTime.toMillis(true))) {
                            emptyDays.add(startTime.toMillis(true));
                        }

                    } while (cursor.moveToNext());
                } finally {
                    cursor.close();
                }
            } else {
                Logger.info(TAG, "No old sessions need high res samples for download");
                cursor.close();
            }
        }

        return emptyDays;
    }
}
