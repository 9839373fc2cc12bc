package com.jalsalix.fb.profile;

import android.app.LoaderManager;
import android.content.AsyncQueryHandler;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.FriendsContract;

import galralio.Achievement;
import galralio.Friend;
import galralio.Logger;
import galralio.ObjectParseRequest;
import galralio.ObjectRequestFactory;
import galralio.ProfileParser;
import galralio.UserProfile;
import galralio.VolleyProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loads profile data, either from the local store or from the profile web API.
 */
public class ProfileDataManager {

    private static final String TAG = ProfileDataManager.class.getSimpleName();

    // this is the owner context
    final Context context;

    /** Call back for the actual profile implementation doing work on our behalf. */
    private ProfileCallback callback = null;

    // this is the user for whom we are going to retrieve data
    private String userKey;

    // does this instance should update the data when preferences change?
    boolean useLoader;

    /**
     * Id of the friends loader; FriendsLoaderCallbacks rejects or ignores any other id.
     */
    final int loaderId;

    /** Our data. */
    private ProfileData profile = null;

    // we manager the loaders so we must have access to this guy
    private final LoaderManager loaderManager;
    //
    // preference listener to own user
    //
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new ProfilePreferenceListener(this);

    // this is the error listener that will notify us of errors from Volley
    private final Response.ErrorListener volleyListener = new ProfileErrorListener(this);

    private final LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

    //
    // all the fields we are gonna look at. if any of them change we will refresh ourselves
    //
    static final String[] FIELD_NAMES = {
            "lifetimeTotalFuel", "30dayFuelAverage",
            "30dayStarAverage", "30dayPercentActive",
            "avatarURL", "nextFuelMilestone",
            "gender", "userRecords", "lifetimeBandFuel",
            "lifetimeRunningFuel", "lifetimeBasketballFuel",
            "lifetimeTrainingFuel"
    };

    /**
     * Constructor
     *
     * @param frag the owner context
     * @param User the user upm_id we are going to retrieve data for
     * @param autoUpdate auto-update our data is the underlying data (in shared prefs) changes?
     */
    public ProfileDataManager(Context frag, String User, boolean autoUpdate, LoaderManager mgr, int loaderid) {
        // useLoader also chooses the data source: true reads the own user from the local store,
        // false fetches userKey from the web API.
        context = frag;
        userKey = User;
        loaderCallbacks = new FriendsLoaderCallbacks(this);
        this.useLoader = autoUpdate;
        loaderManager = mgr;
        loaderId = loaderid;

        // release unregisters under the same condition, so useLoader must not change between
        // construction and release.
        if (useLoader) {
            // must register ourselves so we receive preference changes
            ProfileStore.registerPrefsListener(context, preferenceListener);
        }
    }


    /** ignore callbacks. also unregister from preferences service */
    public void release() {
        // Results still in flight are dropped from here on; requests keep running until cancel is
        // called.
        callback = null;

        if (useLoader) {
            ProfileStore.unregisterPrefsListener(context, preferenceListener);
        }
    }

    /** Cancel requests and callbacks. Get rid of loaders */
    public void cancel() {
        // The tag matches the one set in requestProfile, so only profile requests on the shared
        // queue are cancelled.
        VolleyProvider.getRequestQueue(context).cancelAll("ProfileRequest");

        // A null manager is allowed here, but load with useLoader true needs one, since
        // restartLoader uses it directly.
        if (loaderManager != null) {
            loaderManager.destroyLoader(loaderId);
        }
    }

    public ProfileData getProfile() {
        return profile;
    }

    public void setCallback(ProfileCallback callback) {
        this.callback = callback;
    }

    private boolean hasCallback() {
        return callback != null;
    }

    /**
     * Start the engine.
     *
     * For own user, load the data from the persisted store
     * For other user, query the friend status, then request the profile
     */
    public void load() {

        // Own user: the friends loader finishes by assembling the profile from the store. Other
        // user: the friend status query finishes by issuing the web request.
        if (useLoader) { // use this as a proxy for own vs other user.
            restartLoader();
        } else {
            // get from the gateway

            // first we need to retrieve friend status
            queryFriendStatus();
        }
    }

    /** Deliver the constructed profile and let the world know */
    private void deliverProfile(ProfileData data) {
        // Kept even when no callback is set, so getProfile returns the last result after a later
        // setCallback.
        this.profile = data;
        if (hasCallback()) {

            callback.onProfileLoaded(profile);
        }
    }

    final void deliverError(String message) {
        // Errors and private results are dropped when no callback is set, e.g. after release.
        if (hasCallback()) {
            callback.onProfileError(message);
        }
    }

    final void deliverPrivate() {
        if (hasCallback()) {
            callback.onPrivateProfile();
        }
    }

    /**
     * Build the profile data
     *
     * @param friends the friends sample, may be NULL
     * @param friendCount the total friend count, may be 0
     */
    void assembleProfile(ArrayList<Friend> friends, int friendCount) {

        // get all the data
        String upmId = ProfileStore.getUpmId(context);
        // Every field comes from the local store, so the result describes the own user whatever
        // userKey is.
        String firstName = ProfileStore.getFirstName(context);
        String lastName = ProfileStore.getLastName(context);
        String screenName = ProfileStore.getScreenName(context);
        int lifetimeTotalFuel = ProfileStore.getLifetimeTotalFuel(context);
        int monthlyFuel = ProfileStore.get30DayFuelAverage(context);
        int monthlyStars = ProfileStore.get30DayStarAverage(context);
        int monthlyActiveDays = ProfileStore.get30DayPercentActive(context);
        int nextMileStoneFuel = ProfileStore.getNextFuelMilestone(context);
        int lifetimeBandFuel = ProfileStore.getLifetimeBandFuel(context);
        int lifetimeBasketBallFuel = ProfileStore.getLifetimeBasketballFuel(context);
        int lifetimeRunningFuel = ProfileStore.getLifetimeRunningFuel(context);
        int lifetimeTrainingFuel = ProfileStore.getLifetimeTrainingFuel(context);
        int lifetimeDailyGoalAchieved = ProfileStore.getTotalDailyGoalsAchieved(context);
        String avatarUrl = ProfileStore.getAvatarUrl(context);
        String gender = ProfileStore.getGender(context);
        String privacy = ProfileStore.getGlobalPrivacy(context);
        HashMap<String, Achievement> bestDays = ProfileStore.getUserRecords(context);
        int activeDays = ProfileStore.getLifetimeActiveDays(context);

        // Friend status is always 0 here; the friends sample and count come from the loader, not
        // the store.
        ProfileData prof = new ProfileData(upmId, firstName, lastName, screenName,
                lifetimeTotalFuel, monthlyFuel, monthlyStars, monthlyActiveDays, nextMileStoneFuel,
                lifetimeBandFuel, lifetimeBasketBallFuel, lifetimeRunningFuel, lifetimeTrainingFuel,
                lifetimeDailyGoalAchieved, avatarUrl, gender, 0, bestDays, friends, friendCount,
                activeDays, privacy);
        deliverProfile(prof);
    }

    /**
     * Issue the actual request for profile data from the profile web API
     * @param friendStatus the user's friendship status relative to our own user
     */
    void requestProfile(final int friendStatus) {
        // The friend status travels with the listener so convertProfile can put it into the
        // result.
        final Response.Listener<UserProfile> volleyResponse = new ProfileResponseListener(friendStatus);

        String token = AccountTokens.peekAuthToken(context);
        // Without a token nothing is requested and no callback fires, so the caller gets neither a
        // profile nor an error.
        if (token != null) {
            // get the profile and deliver
            RequestQueue queue = VolleyProvider.getRequestQueue(context);

            ObjectParseRequest request = ObjectRequestFactory.createExtendedSummaryRequest(
                    userKey, token, "YOUR_APP_ID", "api.vendor.example", TimeZone.getDefault().getID(),
                    volleyResponse, volleyListener
            );
            // cancel uses this tag to remove pending profile requests.
            request.setTag("ProfileRequest");
            queue.add(request);

        } // else we don't have the credentials so there is nothing to request
    }

    private ProfileData convertProfile(UserProfile profile, int friendStatus) {

        // first need to convert the profile into our persisted profile
        // get all the data
        String upmId = profile.upmId;
        String firstName = profile.firstName;
        String lastName = profile.lastName;
        String screenName = profile.screenName;
        int lifetimeTotalFuel = profile.lifetimeTotalFuel;
        int monthlyFuel = profile.averageFuel;
        int monthlyStars = profile.averageStars;
        int monthlyActiveDays = profile.percentDaysActive;
        int nextMileStoneFuel = profile.starRank;
        int lifetimeBandFuel = profile.galralioTotalFuel;
        int lifetimeBasketBallFuel = profile.basketballTotalFuel;
        int lifetimeRunningFuel = profile.runningTotalFuel;
        int lifetimeTrainingFuel = profile.trainingTotalFuel;
        int lifetimeDailyGoalAchieved = profile.totalDailyGoalsAchieved;
        String avatarUrl = profile.avatarUrl;
        String gender = profile.gender;
        int activeDays = profile.activeDays;
        String privacy = profile.globalPrivacy;
        // Either may be null when the JSON string is null or fails to parse; ProfileData then
        // receives null.
        HashMap<String, Achievement> bestDays = parseBestDays(profile.records);
        ArrayList<Friend> friends = parseActivities(profile.friendsList);
        int friendCount = profile.friendsCount;

        ProfileData prof = new ProfileData(upmId, firstName, lastName, screenName,
               lifetimeTotalFuel, monthlyFuel, monthlyStars, monthlyActiveDays, nextMileStoneFuel,
               lifetimeBandFuel, lifetimeBasketBallFuel, lifetimeRunningFuel, lifetimeTrainingFuel,
               lifetimeDailyGoalAchieved, avatarUrl, gender, friendStatus, bestDays, friends, friendCount,
               activeDays, privacy);

        return prof;
    }

    /** Parse the records string to get best days
     * @param recordsJson the JSON string containing the records, may be NULL
     * @return NULL if recordsJson was NULL, HashMap of parsed records otherwise (may be empty). */
    public HashMap<String, Achievement> parseBestDays(String recordsJson) {
        // A parse error is logged and also returns null, so callers cannot tell malformed JSON
        // from a missing string.
        HashMap<String, Achievement> ret = null;
        if (recordsJson != null) {
            try {
                JSONArray array = new JSONArray(recordsJson);
                ret = ProfileParser.parseAchievements(array);
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return ret;
    }

    /** Parse the friends string to get the friends sample
     * @param activitiesJson the JSON string containing the friends, may be NULL
     * @return NULL if activitiesJson was NULL, list of parsed friends otherwise (may be empty). */
    public ArrayList<Friend> parseActivities(String activitiesJson) {
        ArrayList<Friend> friends = null;
        if (activitiesJson != null) {
            try {
                JSONArray array = new JSONArray(activitiesJson);
                friends = ProfileParser.parseFriends(array);
            } catch (JSONException e) {
                Logger.error(TAG, e.getMessage());
            }
        }
        return friends;
    }

    /** Kick off an async query for our friend status with this user */
    private void queryFriendStatus() {
        AsyncQueryHandler friendQueryHandler = new FriendStatusQueryHandler(
                this, context.getContentResolver());

        String[] FRIENDS_PROJECTION = new String[] {
                "upmid",
                "friend_status",
        };

        // The LIMIT is appended to the sort order, so at most one row is returned, the one with
        // the highest _id for this user.
        friendQueryHandler.startQuery(-1, null, FriendsContract.CONTENT_URI,
                FRIENDS_PROJECTION, "upmid = ? ", new String[] { userKey },
                "_id DESC LIMIT 1");

    }


    /**
     * Trigger our loader for friends to run. Will create the loader if needed
     */
    final void restartLoader() {
        // Discards any running loader with this id and starts a fresh query, so each relevant
        // preference change reloads the profile.
        loaderManager.restartLoader(loaderId, null, loaderCallbacks);

    }


    //
    // the listener for profile changes
    //
    public interface ProfileCallback {
        public void onProfileLoaded(ProfileData data);

        public void onProfileError(String msg);

        public void onPrivateProfile();
    }

    //
    // the listener for actual profile retrieval
    //

    private class ProfileResponseListener implements Response.Listener<UserProfile> {

        private final int friendStatus;

        ProfileResponseListener (int status) {
            friendStatus = status;
        }

        @Override
        public void onResponse(UserProfile response) {
            // A null response is reported as an error, not as a profile.
            if (response != null) { // profile should be never null...

                String privacy = response.globalPrivacy;

                // A private profile yields onPrivateProfile only; getProfile keeps its previous
                // value.
                if ("PRIVATE".equals(privacy)) {
                    deliverPrivate();
                } else {
                    // first convert profile.
                    ProfileData profile = convertProfile(response, friendStatus);


                    // we got it. deliver it
                    deliverProfile(profile);
                }
            } else {
                deliverError("null returned from server");
            }
        }
    }

}
