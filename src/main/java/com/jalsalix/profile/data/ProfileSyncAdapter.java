/*
 * Runs a background account sync that gets an auth token, pushes locally changed device records to
 * the server, downloads the user's profile summary into several local stores, and then fetches
 * community statistics. onPerformSync writes a sync-stat row at the start and updates it at the
 * end, and picks one of three paths from the extras keys. Each network step blocks on a Volley
 * RequestFuture, so the steps run in strict order on the sync thread. Failures are counted in
 * SyncResult stats rather than thrown, and those counters decide the final status stored in the
 * row and whether tooManyRetries is set. downloadCommunityStats runs after saveSnapshotToProfile
 * and reads the gender that call has just stored.
 */
package com.jalsalix.profile.data;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;

import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.notifications.push.PushNotificationHelper;
import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.data.GoalChanges;
import com.jalsalix.fuel.data.SyncStatsContract;
import com.jalsalix.fuel.device.AuthResult;
import com.jalsalix.fuel.device.DeviceUploader;
import com.jalsalix.social.data.FriendsContract;
import com.jalsalix.social.data.SocialNetworksContract;
import com.urbanairship.push.PushManager;

import galralio.ApiRequestFactory;
import galralio.DeviceSync;
import galralio.ImageUrlValidator;
import galralio.Logger;
import galralio.ObjectParseRequest;
import galralio.ObjectRequestFactory;
import galralio.ProfileImageUploadRequest;
import galralio.TextBlanks;
import galralio.UserProfile;
import galralio.VolleyProvider;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sync adapter whose only entry point is onPerformSync. Every other method is called from it on
 * the same background thread, so blocking on futures here is deliberate.
 */
public class ProfileSyncAdapter extends AbstractThreadedSyncAdapter {

    public static final String TAG = ProfileSyncAdapter.class.getSimpleName();

    public ProfileSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Reports its outcome only through syncResult. The stats row URI taken at the start must be
     * kept so the same row can be updated at the end. The retry check runs last, so the history it
     * reads already includes this run.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {

        Logger.debug(TAG, "Entering onPerformSync");

        // Mark the start of syncing
        Uri syncStatsUri = SyncStatsContract.insertSyncStat(
                getContext().getContentResolver(),
                account.name,
                2);

        // Do the actual work
        String token = null;

        try {
            // If either exception is thrown, token stays null and the matching counter has already
            // been raised before the null check below.
            token = AccountTokens.getAuthToken(getContext(), true);
        } catch (IOException e) {
            syncResult.stats.numIoExceptions++;
        } catch (AuthenticatorException e) {
            syncResult.stats.numAuthExceptions++;
        }

        // A null token covers both caught exceptions and a null return. An IOException here is
        // counted once, as an I/O exception.
        if (token == null) {
            Logger.warn(TAG, "Cannot sync because AccountUtils.getAuthToken() didn't return a token");
            // After an AuthenticatorException, numAuthExceptions ends at 2: once in the catch and
            // once here. Any run without a token therefore has an auth or I/O error, so hasError()
            // is true and the row is stored as failed.
            if (syncResult.stats.numIoExceptions == 0) {
                syncResult.stats.numAuthExceptions++;
            }
        } else {
            // There is a valid token.  Now sync profile data.

            try {
                // The device-only key is tested first, so it wins if both keys are present. This
                // path skips the profile download and the push refresh.
                if (extras.containsKey("sync_device_info_only")) {
                    Logger.debug(TAG, "Syncing device info only");
                    syncDirtyDevices(syncResult, token);
                    DeviceSync.syncDevices(getContext(), syncResult, token);
                    DeviceSync.syncLastSyncOffsets(getContext(), syncResult, token);
                } else if (extras.containsKey("sync_profile_photo_only")) {
                    // Sync profile photo only
                    String profilePhotoPath = extras.getString("sync_profile_photo_only");
                    // The upload runs before syncProfile, so the summary fetched afterwards can
                    // carry the new avatar URL into the stores.
                    uploadProfilePhoto(profilePhotoPath, syncResult, token);
                    syncProfile(syncResult, token);
                } else {
                    // Normal sync operation
                    Logger.debug(TAG, "Syncing all profile data");

                    // Device info is only synced once a successful sync has been recorded
                    if (SyncStatsContract.getLastSyncStartTime(
                            getContext().getContentResolver(), account.name,
                            2,
                            1) != 0L) {
                        // On a first sync the recorded start time is 0, so device upload and
                        // download are skipped until a successful run exists.
                        syncDirtyDevices(syncResult, token);
                        DeviceSync.syncDevices(getContext(), syncResult, token);
                        DeviceSync.syncLastSyncOffsets(getContext(), syncResult, token);
                    }

                    syncProfile(syncResult, token);

                    // Push registration is refreshed only on a full sync, not on either of the
                    // narrower paths.
                    PushNotificationHelper.refresh(getContext());
                }
            } catch (InterruptedException ie) {
                // Covers interrupts raised by syncProfile, syncDirtyDevices and DeviceSync. An
                // interrupt here counts as a soft I/O error and does not stop the end-of-sync
                // bookkeeping.
                syncResult.stats.numIoExceptions++;
                Logger.error(TAG, "Interrupted.", ie);
            }
        } // end if there is a valid token

        // Mark the end of syncing: 2 for a failed sync, 1 for a successful one
        SyncStatsContract.updateSyncStat(
                getContext().getContentResolver(),
                syncStatsUri,
                System.currentTimeMillis(),
                (syncResult.hasError() ? 2 : 1));

        // Called after the row has been updated with this run's status, so a failing run counts
        // toward its own repeated-failure check.
        syncResult.tooManyRetries = SyncStatsContract.hasRepeatedSyncFailures(
                getContext().getContentResolver(),
                account.name,
                2);

        Logger.debug(TAG, "Exiting onPerformSync");
    }

    /**
     * Two dependent server calls: upload the file, then ask the server to process it using the
     * file name the upload returned. A null request means nothing is sent and no error is counted.
     */
    private void uploadProfilePhoto(String profilePhotoPath, SyncResult syncResult, String token) {

        // Create a type-safe future to receive the response
        RequestFuture<ProfileImageUploadRequest.UploadResult> photoReceiver =
                RequestFuture.newFuture();

        ProfileImageUploadRequest uploadRequest = null;

        // The same future is passed as both listener and error listener. get() therefore returns
        // the parsed result, or throws ExecutionException wrapping the Volley error.
        uploadRequest = ApiRequestFactory.createFileUploadRequest(
                token, "YOUR_APP_ID",
                "api.example",
                new File(profilePhotoPath),
                photoReceiver, photoReceiver);

        // Submit the request
        if(uploadRequest != null) {
            Logger.debug(TAG, "Uploading profile photo");
            VolleyProvider.getRequestQueue(getContext()).add(uploadRequest);
            ProfileImageUploadRequest.UploadResult uploadResult = null;

            // We block until we get a response, but don't let syncing continue until the process is complete
            try {
                uploadResult = photoReceiver.get();
                // A result with success false is only logged and adds no stat, so the sync can
                // still be recorded as successful.
                if(uploadResult.success){
                    // A separate future is needed because the second request returns JSON, not an
                    // UploadResult.
                    RequestFuture<JSONObject> cropReceiver = RequestFuture.newFuture();

                    // Photo was successfully uploaded
                    com.android.volley.toolbox.JsonObjectRequest cropPhotoRequest = ApiRequestFactory.createPagedRequest(
                            token, "YOUR_APP_ID",
                            "api.example",
                            uploadResult.fileName, 0, 0,
                            cropReceiver, cropReceiver);

                    // Now crop the photo on the server
                    Logger.debug(TAG, "Submitting crop request");
                    // The crop response body is ignored. get() only waits for completion and
                    // surfaces failures through ExecutionException.
                    VolleyProvider.getRequestQueue(getContext()).add(cropPhotoRequest);
                    cropReceiver.get();


                } else{
                    Logger.debug(TAG, "Upload profile photo failed");
                }
            } catch (InterruptedException e) {
                // Catching InterruptedException clears the thread's interrupt flag, so it is set
                // again here. The next blocking get() in syncProfile then throws at once, and
                // onPerformSync counts that.
                Thread.currentThread().interrupt();
                Logger.error(TAG, "Interrupted while uploading profile photo", e);
                syncResult.stats.numIoExceptions++;
            } catch (ExecutionException e) {
                Logger.error(TAG, "ExecutionException while uploading profile photo", e);
                syncResult.stats.numIoExceptions++;
            }
        } // end if upload request is not null
    } // end uploadProfilePhoto

    /**
     * Blocks for the profile summary, stores it in three places, sets the push alias, and then
     * always requests community stats. It still does this when the summary fails, in which case
     * stats use the previously stored gender.
     */
    private void syncProfile(SyncResult syncResult, String token) throws InterruptedException {
        // The future is both success and error listener, so the get() below either yields a
        // UserProfile or throws ExecutionException.
        RequestFuture<UserProfile> receiver = RequestFuture.newFuture();

        // Request the profile summary and block until it arrives
        ObjectParseRequest summaryParseRequest =
                ObjectRequestFactory.createSummaryRequest(
                        token, "YOUR_APP_ID",
                        "api.example",
                        TimeZone.getDefault().getID(),
                        receiver, receiver);
        // The request is queued before get() is called. Calling get() on an unqueued future would
        // wait forever.
        VolleyProvider.getRequestQueue(getContext()).add(summaryParseRequest);
        try {
            // Blocks the sync thread. InterruptedException is not caught here and propagates to
            // onPerformSync.
            UserProfile snapshot = receiver.get();

            // Save profile data to the profile store and to the
            // friends and social network tables.
            saveSnapshotToProfile(snapshot);
            saveMeToFriends(snapshot, getContext().getContentResolver());
            saveFacebookLinking(snapshot, getContext().getContentResolver());

            // The registration only happens for a non-blank upmId, and only when PushManager.shared() is
            // non-null.
            if( !TextBlanks.isBlank(snapshot.upmId) )
            {
                // if there is a upmid then we know the user is
                // logged in and we should register as a valid user for Urban Airship
                if( PushManager.shared() != null ) {
                    PushManager.shared().setAlias(snapshot.upmId);
                }
            }

        } catch (ExecutionException e) {
            // When the download fails, no store is written, but the method still goes on to the
            // community request below.
            Logger.error(TAG, "ExecutionException while downloading snapshot info", e);
            syncResult.stats.numIoExceptions++;
        }

        Logger.debug(TAG, "Download community stats after downloading profile");
        // Reached on both the success path and the ExecutionException path.
        downloadCommunityStats(syncResult, token);

    } // end of syncProfile()

    /**
     * Copies each summary field into ProfileStore one by one and then records goal changes. A null
     * snapshot writes nothing.
     */
    void saveSnapshotToProfile(UserProfile snapshot)
    {
        Context ctx = getContext();
        if( snapshot != null )
        {
            Logger.debug(TAG, "Saving snapshot to profile");
            // Save to profile
            ProfileStore.setUpmId(ctx, snapshot.upmId);
            ProfileStore.setLifetimeTotalFuel(ctx, snapshot.lifetimeTotalFuel);
            ProfileStore.set30DayFuelAverage(ctx, snapshot.averageFuel);
            ProfileStore.set30DayStarAverage(ctx, snapshot.averageStars);
            ProfileStore.set30DayPercentActive(ctx, snapshot.percentDaysActive);
            ProfileStore.setAvatarUrl(ctx, snapshot.avatarUrl);
            ProfileStore.setNextFuelMilestone(ctx, snapshot.starRank);
            ProfileStore.setGender(ctx, snapshot.gender);
            ProfileStore.setUserRecords(ctx, snapshot.records);
            ProfileStore.setFirstName(ctx, snapshot.firstName);
            ProfileStore.setLastName(ctx, snapshot.lastName);
            ProfileStore.setConcatenatedName(ctx, snapshot.concatenatedName);

            ProfileStore.setLifetimeAvgDailyFuel(ctx, snapshot.lifetimeAverageFuelDay);
            ProfileStore.setLifetimeAvgWeeklyFuel(ctx, snapshot.lifetimeAverageFuelWeek);
            ProfileStore.setLifetimeAvgMonthlyFuel(ctx, snapshot.lifetimeAverageFuelMonth);
            ProfileStore.setLifetimeActiveDays(ctx, snapshot.activeDays);
            ProfileStore.setLifetimeAvgSundayFuel(ctx, snapshot.sundayFuel);
            ProfileStore.setLifetimeAvgMondayFuel(ctx, snapshot.mondayFuel);
            ProfileStore.setLifetimeAvgTuesdayFuel(ctx, snapshot.tuesdayFuel);
            ProfileStore.setLifetimeAvgWednesdayFuel(ctx, snapshot.wednesdayFuel);
            ProfileStore.setLifetimeAvgThursdayFuel(ctx, snapshot.thursdayFuel);
            ProfileStore.setLifetimeAvgFridayFuel(ctx, snapshot.fridayFuel);
            ProfileStore.setLifetimeAvgSaturdayFuel(ctx, snapshot.saturdayFuel);
            ProfileStore.setLifetimeBandFuel(ctx, snapshot.galralioTotalFuel);
            ProfileStore.setLifetimeBasketballFuel(ctx, snapshot.basketballTotalFuel);
            ProfileStore.setLifetimeRunningFuel(ctx, snapshot.runningTotalFuel);
            ProfileStore.setLifetimeTrainingFuel(ctx, snapshot.trainingTotalFuel);

            ProfileStore.setTotalDailyGoalsAchieved(ctx, snapshot.totalDailyGoalsAchieved);

            ProfileStore.setGlobalPrivacy(ctx, snapshot.globalPrivacy);
            ProfileStore.setDateOfBirth(ctx, snapshot.dateOfBirth);
            ProfileStore.setCurrentStreak(ctx, snapshot.currentStreak);

            // Goals go through the content resolver into the goal changes table rather than into
            // ProfileStore. Only entries that differ from the stored ones are written.
            saveGoals(getContext().getContentResolver(), snapshot.dailyGoals);


        }
    }

    /**
     * Save goals that differ from the stored ones into the goal changes table.
     *
     * @param resolver the ContentResolver
     * @param goals an array of {@link UserProfile.DailyGoal} objects
     */
    static void saveGoals(ContentResolver resolver, UserProfile.DailyGoal[] goals) {
        // A null array is a no-op. An empty array runs the loop zero times.
        if(goals != null){
            ContentValues cv = new ContentValues();

            // Walk the array starting from the highest index
            for(int i = goals.length - 1; i >= 0; --i){
                // Because the loop runs from the highest index down, the entry at index 0 is
                // handled last. When two entries share a dayOfWeek, it is the last one written.
                UserProfile.DailyGoal goal = goals[i];
                // Entries with dayOfWeek 0 or fuel 0 are skipped entirely, so a zero goal never
                // replaces a stored one.
                if(goal.dayOfWeek != 0 && goal.fuel != 0){
                    // Example: stored 500, incoming 500, nothing is written. Incoming 600 first
                    // tries an insert of date and new_goal 600.
                    long currentGoal = GoalChanges.getNewGoalForDate(resolver, goal.dayOfWeek);
                    if(currentGoal != goal.fuel){
                        // One ContentValues is reused across iterations, so it is cleared before
                        // each entry to drop the previous entry's keys.
                        cv.clear();
                        cv.put("date", goal.dayOfWeek);
                        cv.put("new_goal", goal.fuel);
                        if(resolver.insert(GoalChanges.CONTENT_URI, cv) == null){
                            // For the fallback update, date moves from the values into the
                            // selection, and only new_goal is changed on the matching row.
                            cv.clear();
                            cv.put("new_goal", goal.fuel);
                            // A count below 1 means neither the insert nor the update landed. It
                            // is only logged and does not count as a sync error.
                            if(resolver.update(GoalChanges.CONTENT_URI, cv, "date = ?", new String[]{Integer.toString(goal.dayOfWeek)}) < 1){
                                Logger.warn(TAG, "Failed to update and insert goal "+ goal.fuel + " for date: "+ goal.dayOfWeek);
                            }
                        }
                    }
                }
            }
        }
    } // end saveGoals

    /**
     * Writes the signed-in user's own row into the friends table with is_me set. It inserts first
     * and falls back to an update keyed by upmid. The update's row count is not checked.
     */
    private void saveMeToFriends(UserProfile snapshot, ContentResolver cr)
    {
        Logger.debug(TAG, "Saving me to Friend DB");
        if( snapshot != null )
        {
            ContentValues values = new ContentValues();
            values.put("upmid", snapshot.upmId);
            values.put("screen_name", snapshot.screenName);
            values.put("first_name", snapshot.firstName);
            values.put("last_name", snapshot.lastName);
            // An invalid avatar URL leaves the column out of the values. On the update path the
            // existing profile_picture_uri is then kept rather than cleared.
            if(ImageUrlValidator.isValidImageUrl(snapshot.avatarUrl)) {
                values.put("profile_picture_uri", snapshot.avatarUrl); // Set as url
            }
            values.put("apps_used_bitmask", snapshot.activityTypeCount);
            values.put("is_me", true);

            if(cr.insert(FriendsContract.CONTENT_URI, values) == null)
            {
                cr.update(FriendsContract.CONTENT_URI, values, "upmid=?", new String[]{snapshot.upmId});
            }
        }
    }

    /**
     *
     * @param syncResult object for communicating sync success or failure
     * @param token the auth token
     * @throws InterruptedException if work is interrupted
     */
    public void syncDirtyDevices(SyncResult syncResult, String token) throws InterruptedException {
        // Maps each future's key to a device serial number: on success, the key is used as the
        // serial to find the row whose dirty flag is cleared.
        Map<String, RequestFuture<JSONObject>> receivers;

        Logger.debug(TAG, "Saving dirty device info to MSP and then downloading entire device list from MSP");

        // Guards the public entry point. onPerformSync only calls this with a non-null token.
        if (token == null) {
            Logger.warn(TAG, "Access token is null.  Cannot send update device request");
        } else {
            // Get devices
            Context ctx = getContext();
            Uri uri = DeviceTable.devicesUri;
            // Rows that are dirty but lack a serial, uuid or name never match this selection. They
            // stay dirty and are never uploaded.
            Cursor deviceCursor =
                    ctx.getContentResolver().query(uri,
                            new String[] { "dirty",
                                    "serial_number",
                                    "name",
                                    "uuid" },
                            "dirty = 1 AND serial_number IS NOT NULL AND uuid IS NOT NULL AND name IS NOT NULL", // Don't try to update if serial, uuid, or device name are NULL
                            null,
                            null);

            Logger.debug(TAG, "Retrieving list of dirty devices from DB");

            ArrayList<AuthResult> devices = new ArrayList<>();
            // A null cursor means nothing is uploaded, and no stat is counted.
            if(deviceCursor == null) {
                Logger.warn(TAG, "Null cursor when searching for devices");
            } else {
                while (deviceCursor.moveToNext()) {
                    AuthResult authResult = new AuthResult();
                    authResult.serialNumber = deviceCursor.getString(deviceCursor.getColumnIndexOrThrow("serial_number"));
                    authResult.name = deviceCursor.getString(deviceCursor.getColumnIndexOrThrow("name"));
                    authResult.uuid = deviceCursor.getString(deviceCursor.getColumnIndexOrThrow("uuid"));
                    devices.add(authResult);
                }
                // The cursor is closed before any network wait, so no database cursor is held open
                // while blocking.
                deviceCursor.close();

                Logger.debug(TAG, "Number of dirty devices to update in MSP:  " + devices.size());

                if (devices.size() > 0) {
                    // The loop below only waits on the returned futures, so it relies on the
                    // requests already having been submitted.
                    receivers = DeviceUploader.buildUploadRequests(getContext(), token, devices);
                    for (Map.Entry<String, RequestFuture<JSONObject>> uriFutureEntry : receivers.entrySet()) {
                        RequestFuture<JSONObject> returnedFuture = uriFutureEntry.getValue();
                        try {
                            // Waits for each device in turn. Total time is the sum of the
                            // individual responses.
                            JSONObject result = returnedFuture.get();
                            // A null result neither clears the dirty flag nor adds a stat, so that
                            // device is retried on the next sync.
                            if (result != null) {
                                // getString throws JSONException when the result key is missing.
                                // The catch below counts a parse error and leaves the device
                                // dirty.
                                String itemResultStr = result.getString("result");

                                // Only the exact value success clears the dirty flag. Any other
                                // value is treated as a rejected entry.
                                if (!TextBlanks.isBlank(itemResultStr) && itemResultStr.equals("success")) {
                                    String serialNumber = uriFutureEntry.getKey();
                                    ContentResolver cr = ctx.getContentResolver();
                                    long id = DeviceTable.getDeviceIdBySerial(ctx, serialNumber);

                                    DeviceTable.setDirty(cr, id, false);

                                    Logger.debug(TAG, "MSP device update successful so set dirty flag to false for: " + serialNumber);
                                } else {
                                    Logger.warn(TAG, "Error response updating device " + itemResultStr);
                                    // numSkippedEntries is not part of SyncResult.hasError(), so a
                                    // rejected device alone does not mark the sync as failed.
                                    syncResult.stats.numSkippedEntries++;
                                }
                            }
                        } catch (ExecutionException e) {
                            Logger.error(TAG, "ExecutionException while updating deviceInfo", e);
                            syncResult.stats.numIoExceptions++;
                        } catch (JSONException e) {
                            Logger.error(TAG, "JSONException while updating deviceInfo", e); // Didn't mark device as not dirty so try again later
                            syncResult.stats.numParseExceptions++;
                        }
                    }
                } // end if there are dirty devices to sync to MSP
            } // end valid device cursor
        }

    } // end syncDirtyDevices()

    /**
     * Copies the server's Facebook link state into the social networks table, unless the local row
     * has unsent changes. It inserts first and falls back to an update.
     */
    private void saveFacebookLinking(UserProfile snapshot, ContentResolver cr)
    {
        Logger.debug(TAG, "Saving facebook linking to Social DB");
        // check dirty Flag. if dirty, do not save anything
        boolean pullNetworkData = !SocialNetworksContract.isDirty(cr, "facebook");
        // A dirty local row holds a change not yet sent, so the downloaded value is discarded
        // rather than allowed to overwrite it.
        if( !pullNetworkData ) {
            Logger.debug(TAG, "Social network is dirty to discard downloaded data");
        }
        else {
            if( snapshot != null ) {
                ContentValues values = new ContentValues();
                values.put("network_id", "facebook");
                values.put("linked", snapshot.facebookLinked);
                // The written row is marked clean, because its content now matches the server.
                values.put("dirty", false);
                values.put("user_id", "");

                // Insert, or update the existing row if the insert fails
                Uri socialUri = cr.insert(SocialNetworksContract.SOCIAL_NETWORKS_URI, values);
                // When the insert fails, the existing row's id is looked up and that row's URI is
                // updated, with no selection.
                if (socialUri == null) {
                    socialUri = SocialNetworksContract.socialNetworkUri(SocialNetworksContract.lookupNetworkId(getContext().getContentResolver(), "facebook"));
                    // Update
                    if (cr.update(socialUri, values, null, null) < 1)
                        Logger.warn(TAG, "Failed to update and insert into DB facebook");
                    else {
                        Logger.debug(TAG, "Updated social network in DB facebook linked = " + values.getAsString("linked"));
                    }
                } else {
                    Logger.debug(TAG, "Inserted social network in DB facebook linked = " + snapshot.facebookLinked);
                }
            }
            else {
                Logger.debug(TAG, "Snapshot is null");
            }
        }
    } // end saveFacebookLinking()

    /**
     * Builds a community key from the stored age and gender, requests daily averages for it, and
     * stores the average fuel.
     */
    private void downloadCommunityStats(SyncResult syncResult, String token) throws InterruptedException {
        // Build community statistics request from profile data
        Logger.debug(TAG, "Downloading community statistics based on users gender and age range");

        // post communityStats Request
        RequestFuture<JSONObject> communityReceiver = RequestFuture.newFuture();

        // The current time is taken once and passed as the request's time in milliseconds.
        Time startTime = new Time();
        startTime.setToNow();
        Context ctx = getContext();

        //get range type
        int age = ProfileStore.getAge(ctx);
        String rangeKey;
        // Example: age 34 gives 30-39. Ages 13 to 17 map to the label 14-17. Ages under 13,
        // including 0 or negative values, fall through to 60, as does any age over 59.
        if (age >= 13 && age <= 17) {
            rangeKey = "14-17";
        } else if (age >= 18 && age <= 25) {
            rangeKey = "18-25";
        } else if (age >= 26 && age <= 29) {
            rangeKey = "26-29";
        } else if (age >= 30 && age <= 39) {
            rangeKey = "30-39";
        } else if (age >= 40 && age <= 49) {
            rangeKey = "40-49";
        } else if (age >= 50 && age <= 59) {
            rangeKey = "50-59";
        } else {
            rangeKey = "60";
        }
        //store community age range for requesting daily and longterm communites stats.
        ProfileStore.setCommunityAgeRange(ctx, rangeKey);
        // Example: age 34 with gender m gives COMMUNITY_30-39_MALE. A null gender, or any value
        // other than f or m, adds no suffix, as in COMMUNITY_60.
        String communityRange = String.format("COMMUNITY_%s", rangeKey);
        //concatenate with the gender from userProfile
        String gender = ProfileStore.getGender(ctx);
        // Calling equals on the literal means a null gender is simply no match, with no exception.
        if ("f".equals(gender))
            communityRange = communityRange.concat("_FEMALE");
        else if ("m".equals(gender))
            communityRange = communityRange.concat("_MALE");
        Logger.debug(TAG, "Community range requested = " + communityRange);
        //submit
        com.android.volley.toolbox.JsonObjectRequest communityRequest =
                ApiRequestFactory.createTimedRequest("api.example", token, "YOUR_APP_ID",
                        "daily", communityRange, "all_day",
                        startTime.toMillis(true), communityReceiver, communityReceiver);
        // The request is queued before the blocking get() below. InterruptedException propagates
        // to onPerformSync.
        VolleyProvider.getRequestQueue(ctx).add(communityRequest);
        try {
            JSONObject communityResponse = communityReceiver.get();
             // getInt throws JSONException when avgFuel is missing or not numeric. That is counted
             // as a parse exception, which SyncResult treats as a hard error, so the run is stored
             // as failed.
             ProfileStore.setCommunityAverageFuel(ctx, communityResponse.getInt("avgFuel"));
        } catch (ExecutionException e) {
            Logger.error(TAG, "ExecutionException while downloading community stats", e);
            syncResult.stats.numIoExceptions++;
        } catch (JSONException je) {
            Logger.error(TAG, "JSONException while downloading community stats", je);
            syncResult.stats.numParseExceptions++;
        }

    }
} // end ProfileSyncAdapter
