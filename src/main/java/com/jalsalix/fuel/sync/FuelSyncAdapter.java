/*
 * Runs one high-resolution fuel sync per call. It records a sync-stat row, fetches an auth token,
 * and uploads device samples. It then downloads activities and, when any come back, their
 * high-resolution samples. A profile sync is requested when the upload reports changes, and a gap
 * download runs when the extras carry both sample bounds. Errors are only counted in syncResult,
 * whose hasError() decides the status written back to the stat row and feeds the repeated-failure
 * check. requestImmediateSync queues this sync from elsewhere with the manual and expedited flags.
 */
package com.jalsalix.fuel.sync;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;

import com.jalsalix.account.AccountTokens;
import com.jalsalix.fuel.data.SyncStatsContract;

import galralio.ActivityDownloader;
import galralio.DeviceSampleUploader;
import galralio.TimeUtils;
import galralio.Logger;

import java.io.IOException;

/**
 * Sync adapter for high resolution fuel data: uploads device samples and
 * downloads activities and their samples.
 */
public class FuelSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = FuelSyncAdapter.class.getSimpleName();

    public FuelSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public void onPerformSync(final Account account,
                              final Bundle extras,
                              final String authority,
                              final ContentProviderClient provider,
                              final SyncResult syncResult) {
        Logger.info(TAG, "Entering onPerformSync");

        // Record that we started syncing
        Uri syncStatUri = SyncStatsContract.insertSyncStat(getContext().getContentResolver(),
                                              account.name, 0);

        // Token failures are counted rather than rethrown; a null token skips all network work,
        // but the stat row is still closed below.
        String authToken = null;
        try {
            authToken = AccountTokens.getAuthToken(getContext(), true);
        } catch (IOException e) {
            ++syncResult.stats.numIoExceptions;
        } catch (AuthenticatorException e) {
            ++syncResult.stats.numAuthExceptions;
        }

        Context context = getContext();

        if (authToken != null) {
            try {
                boolean newModifiedSamples;

                Logger.info(TAG, "Uploading device samples");
                // The upload runs before the downloads, and its return value is kept for the
                // profile-sync request further down.
                newModifiedSamples = DeviceSampleUploader.uploadDeviceSamples(context, authToken, syncResult);

                Logger.info(TAG, "Downloading activities");
                // High-resolution samples are fetched only when the activity download returns
                // true.
                if (ActivityDownloader.downloadActivitiesSinceLastSync(context, authToken, syncResult)) {
                    Logger.info(TAG, "Downloading activity samples");
                    ActivityDownloader.downloadHighResSamples(account.name, context, authToken, syncResult);
                }

                // Request an immediate profile sync if the sample upload reported changes
                if (newModifiedSamples) {
                    Bundle immediateSyncRequest = new Bundle();
                    immediateSyncRequest.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
                    immediateSyncRequest.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

                    ContentResolver.requestSync(account, "com.jalsalix.profile", immediateSyncRequest);
                }

                // Extras with a sample start and end time request a hi res gap download
                if (extras != null) {
                    // Both keys must be present; a bundle holding only one of them skips the gap
                    // download.
                    if (extras.containsKey("activitySamplesStart") &&
                            extras.containsKey("activitySamplesEnd")) {
                        downloadHiResGap(extras, syncResult, authToken, context);
                    }
                }

            } catch (InterruptedException e) {
                // An interruption in any step skips the remaining steps and is counted as an IO
                // error, which makes hasError() true.
                Logger.error(TAG, "Interrupted.");
                ++syncResult.stats.numIoExceptions;
            }
        } else {
            Logger.error(TAG, "Cannot sync because AccountUtils.getAuthToken() didn't return a token");
            // The missing token is counted as an auth error only when no IO error was recorded, so
            // a run without a token always reports an error.
            if (syncResult.stats.numIoExceptions == 0) {
                ++syncResult.stats.numAuthExceptions;
            }
        }

        // Record that we finished syncing (2 on failure, 1 on success)
        SyncStatsContract.updateSyncStat(getContext().getContentResolver(), syncStatUri,
                System.currentTimeMillis(),
                syncResult.hasError() ? 2 : 1);

        // Computed after the status update, so this run's outcome is already stored when the
        // failure history for type 0 is checked.
        syncResult.tooManyRetries = SyncStatsContract
                .hasRepeatedSyncFailures(getContext().getContentResolver(), account.name, 0);


        Logger.info(TAG, "Exiting onPerformSync");
    }

    /**
     * Reads the gap bounds from the extras as milliseconds, validates them, converts them to Time
     * and downloads samples for that range.
     */
    private static void downloadHiResGap(final Bundle extras, final SyncResult syncResult,
                      final String authToken, final Context context)
                      throws InterruptedException {
        long gapStart = extras.getLong("activitySamplesStart");
        long gapEnd = extras.getLong("activitySamplesEnd");

        // Zero bounds and reversed ranges are rejected. For example, start 5000 and end 4000 logs
        // and returns, while start and end both 5000 still downloads.
        if (gapStart == 0 || gapEnd == 0 || gapEnd < gapStart) {
            Logger.error(TAG, "Requested sync after hiResEpoch changed, but the bundle parameters are " +
                    "wrong\nStart: " + gapStart + " End: " + gapEnd);
            return;
        }

        Time gapStartTime = TimeUtils.timeFromMillis(gapStart);
        Time gapEndTime = TimeUtils.timeFromMillis(gapEnd);

        Logger.info(TAG, "Downloading hi res fuel for gap: " +
                gapStartTime.format3339(false) + " - " + gapEndTime.format3339(false));

        ActivityDownloader.downloadSamplesForRange(context, authToken, syncResult,
                gapStartTime, gapEndTime, 0L, 1440);
    }

    /**
     * Triggers an immediate sync of high res data
     * @param account The account used to identify the user
     */
    public static void requestImmediateSync(Account account) {
        Logger.info(TAG, "Request immediate fuel sync");
        Bundle syncRequest = new Bundle();
        syncRequest.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        syncRequest.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        // The request carries no gap keys, so downloadHiResGap is not triggered by it.
        ContentResolver.requestSync(account, "com.jalsalix.fuel", syncRequest);
    }
}
