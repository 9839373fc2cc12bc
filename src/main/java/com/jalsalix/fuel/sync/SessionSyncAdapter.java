/*
 * Keeps sessions in step with the server, running one of two paths per call. A normal run uploads
 * changed and deleted sessions, then downloads sessions. That download is incremental from a week
 * before the last download or, with no local sessions, runs from the first daily goal up to now. A
 * run whose extras hold the session_calibration key instead uploads device samples and sessions,
 * then downloads activities. It also fetches daily summaries for the two given dates and asks for
 * a profile sync. Either way the run records a type 3 sync-stat row, and syncResult alone carries
 * failures into its status and retry flag.
 */
package com.jalsalix.fuel.sync;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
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
import com.jalsalix.fuel.data.SyncStatsContract;
import com.jalsalix.profile.data.ProfileStore;

import galralio.ActivityDownloader;
import galralio.SessionSyncer;
import galralio.ActivitySampleParser;
import galralio.DeviceSampleUploader;
import galralio.DailyRangeRequests;
import galralio.TimeUtils;
import galralio.Logger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Sync adapter that uploads and downloads sessions, and runs session
 * calibration syncs.
 */
public class SessionSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = SessionSyncAdapter.class.getSimpleName();

    /**
     *
     * @param context           The Context this adapter will use for resource resolving
     * @param autoInitialize    If true, ContentResolver.setIsSyncable(account, authority, nonzero)
     *                          will be called automatically for this adapter
     */
    public SessionSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /** {@inheritDoc}
     */
    @Override
    public void onPerformSync(final Account account,
                              final Bundle extras,
                              final String authority,
                              final ContentProviderClient provider,
                              final SyncResult syncResult) {
        Logger.info(TAG, "Entering onPerformSync");

        // Record that we started syncing
        Uri syncStatUri = SyncStatsContract.insertSyncStat(getContext().getContentResolver(), account.name, 3);

        // get auth token
        String authToken = null;
        // Token errors are counted rather than thrown; a null token skips both paths below.
        try {
            authToken = AccountTokens.getAuthToken(getContext(), true);
        } catch (IOException e) {
            ++syncResult.stats.numIoExceptions;
        } catch (AuthenticatorException e) {
            ++syncResult.stats.numAuthExceptions;
        }

        if (authToken != null) {
            try {
                // The calibration flag only needs to be present; its value is not read. The two
                // date keys read back as 0 when absent, and they become the two entries of the day
                // list.
                if (extras.containsKey("session_calibration")) {
                    List<Long> data = new ArrayList<Long>();
                    data.add(extras.getLong("activitySamplesStartDate"));
                    data.add(extras.getLong("activitySamplesEndDate"));
                    Logger.info(TAG,
                            "extras.getLong(ACTIVITY_SAMPLES_START_DATE) = "
                                    + extras.getLong("activitySamplesStartDate"));
                    calibrateSessions(authToken, account, syncResult, getContext(), data);
                } else {
                    Logger.info(TAG, "Uploading sessions");
                    // Uploads run before the download, so local changes and deletions are sent
                    // before server sessions are fetched.
                    SessionSyncer.uploadSessionChanges(getContext(), authToken, syncResult);
                    SessionSyncer.uploadDeletedSessions(getContext(), authToken, syncResult);
                    Logger.info(TAG, "Downloading sessions");
                    downloadSessions(account.name, syncResult, authToken);
                }
            } catch (InterruptedException e) {
                // An interruption in the normal path is counted as an IO error, which marks the
                // run as failed.
                ++syncResult.stats.numIoExceptions;
                Logger.error(TAG, "Interrupted.");
            }
        } else {
            Logger.error(TAG, "Cannot sync because AccountUtils.getAuthToken() didn't return a token");
            // Counted as an auth error only when no IO error is already recorded, so every run
            // without a token reports an error.
            if (syncResult.stats.numIoExceptions == 0) {
                ++syncResult.stats.numAuthExceptions;
            }
        }


        // Record that we finished syncing (2 on failure, 1 on success)
        SyncStatsContract.updateSyncStat(getContext().getContentResolver(), syncStatUri,
                System.currentTimeMillis(),
                syncResult.hasError() ? 2 : 1);

        // Evaluated after the status is stored, so the type 3 failure history already includes
        // this run.
        syncResult.tooManyRetries = SyncStatsContract
                .hasRepeatedSyncFailures(getContext().getContentResolver(), account.name, 3);

        Logger.info(TAG, "Exiting onPerformSync");
    }

    /**
     * Runs the calibration steps in a fixed order, each gated on syncResult.hasError(), which
     * includes any error counted earlier in the run. Samples are uploaded before the session, and
     * the downloads start only after both uploads leave no error.
     */
    private void calibrateSessions(String authToken, Account account, final SyncResult syncResult, Context context, List<Long> periodDays) {
        try {
            Logger.info(TAG, "Uploading samples so platform total fuel is up to date before calibration");
            DeviceSampleUploader.uploadDeviceSamples(context, authToken, syncResult);
            if (!syncResult.hasError()) {
                Logger.info(TAG, "Uploading calibrated session for platform to calibrate related activities and samples");
                SessionSyncer.uploadSessionChanges(context, authToken, syncResult);
                if (!syncResult.hasError()) {
                    Logger.info(TAG, "Download activities calibrated by platform");
                    // Daily summaries for periodDays are fetched only when the activity download
                    // returns true. The profile sync below is still requested whenever no error
                    // has been counted.
                    if (ActivityDownloader.downloadActivitiesSinceLastSync(context, authToken, syncResult)) {
                        Logger.info(TAG, "Download samples calibrated by platform");
                        downloadCalibratedSamples(authToken, syncResult, periodDays, context);
                    }
                    if (!syncResult.hasError()) {
                        Logger.info(TAG, "Download profile totals calibrated by platform");
                        // Request an immediate profile sync to get the calibrated totals
                        Bundle immediateSyncRequest = new Bundle();
                        immediateSyncRequest.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                        immediateSyncRequest.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                        ContentResolver.requestSync(account, "com.jalsalix.profile", immediateSyncRequest);

                    }
                }
            }

        } catch (InterruptedException e) {
            // Interruptions are caught here, so they do not reach onPerformSync; they still count
            // as an IO error.
            ++syncResult.stats.numIoExceptions;
            Logger.error(TAG, "Interrupted.");
        }
    }


    /**
     * Static and using only its arguments. It splits the given day timestamps into ranges,
     * requests a daily summary for each, and applies each result in turn.
     */
    public static void downloadCalibratedSamples(String authToken, final SyncResult syncResult, List<Long> periodDays, final Context context) throws InterruptedException {
        Deque<RequestFuture<JSONObject>> futures =
                DailyRangeRequests.fetchDailySummaries(DailyRangeRequests.splitIntoRanges(periodDays),
                        context, authToken, 1440);

        // Each future is popped and waited on in order. A failed request counts an IO error and
        // the loop continues, while an interruption is thrown to the caller.
        while (!futures.isEmpty()) {
            try {
                JSONObject summaries = futures.pop().get();

                ActivitySampleParser.syncDailyActivity(summaries, context.getContentResolver(),
                        syncResult);
            } catch (ExecutionException e) {
                Logger.error(TAG, "Execution exception while downloading high res sample data", e);
                ++syncResult.stats.numIoExceptions;
            }
        }

    }

    /**
     * Retrieves/syncs any past sessions that are to be kept in the system.
     * @param app The name of the current account
     * @param authToken The authorization token for the current account
     */
    private void downloadSessions(final String app, final SyncResult syncResult,
                                  final String authToken)
            throws InterruptedException {
        // Only the count of local activities of type 1 is used, to choose between an incremental
        // and a full download.
        Cursor cursor = getContext().getContentResolver().query(ActivityContract.ACTIVITIES_URI,
                new String[] { "_id" }, "type = ?",
                new String[] { Integer.toString(1) }, null);

        if (cursor == null) {
            Logger.error(TAG, "Received null cursor when querying for sessions");
        } else {
            try {
                int hasSessions = cursor.getCount();
                if (hasSessions > 0) {
                    long lastDownloadSessionsSyncUnix =
                            SyncStatsContract.getLastSyncStartTime(getContext().getContentResolver(),
                                    app,
                                    3,
                                    1);
                    // The query starts one week before the last download start; for example, a
                    // last start of 10 weeks in milliseconds becomes 9 weeks. A value of 0 or
                    // below is passed through unchanged.
                    long queryTime = lastDownloadSessionsSyncUnix;

                    // go back a week from the last sync start
                    if (lastDownloadSessionsSyncUnix > 0) {
                        queryTime -= DateUtils.WEEK_IN_MILLIS;
                    }

                    ActivityDownloader.downloadUpdatedSessions(getContext(),
                            authToken, syncResult, queryTime);
                } else {
                    // With no local sessions, everything from the first daily goal up to now is
                    // downloaded; -1 means that goal is not known yet.
                    long firstDailyGoal = ProfileStore.getFirstDailyGoalMillis(getContext());
                    if (firstDailyGoal != -1) {
                        Time query = TimeUtils.timeFromMillis(firstDailyGoal);
                        ActivityDownloader.downloadSessionsBetween(getContext(), authToken,
                                syncResult, query, TimeUtils.nowUtc());
                    } else {
                        // Counted as an IO error, so the run is marked failed until a profile sync
                        // supplies the goal.
                        Logger.error(TAG, "Has not received first daily goal from profile sync yet");
                        ++syncResult.stats.numIoExceptions;
                        cursor.close();
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Requests an immediate session calibration sync for the samples between the
     * two given dates.
     *
     * @param context           Context for syncing
     * @param sampleStart       Starting date of sample calibration
     * @param sampleEnd         Ending date of sample calibration
     */
    public static void requestCalibrationSync(Context context, long sampleStart, long sampleEnd) {
        Bundle immediateSyncRequest = new Bundle();
        immediateSyncRequest.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        immediateSyncRequest.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        // These keys match what onPerformSync reads: session_calibration selects
        // calibrateSessions, and the two dates become its day list.
        immediateSyncRequest.putLong("activitySamplesStartDate", sampleStart);
        immediateSyncRequest.putLong("activitySamplesEndDate", sampleEnd);
        immediateSyncRequest.putBoolean("session_calibration", true);

        // The account comes from ProfileStore, so callers pass only a context and the two dates.
        ContentResolver.requestSync(ProfileStore.getAccount(context),
                                    "com.jalsalix.fuel.session.calibration", immediateSyncRequest);
    }
}
