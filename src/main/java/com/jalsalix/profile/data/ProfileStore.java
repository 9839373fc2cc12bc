/*
 * Keeps the signed-in user's profile, stats and screen flags in one private SharedPreferences
 * file, and starts the account token request. Every accessor reopens that file through prefs,
 * reads with a fixed default (0, null, -1, "" or false) and writes with apply, so the in-memory
 * value changes at once while the disk write runs later. updateProfile writes the server reply in
 * one edit, while each setter makes its own edit. clearProfile empties the file, after which every
 * getter returns its default. Screens watch the keys through the listener pair instead of polling.
 */
package com.jalsalix.profile.data;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.Time;

import com.jalsalix.account.LoginAuthenticator;

import galralio.Achievement;
import galralio.HexUtils;
import galralio.Logger;
import galralio.ProfileParser;
import galralio.TimeUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The signed-in user's profile, kept in SharedPreferences. The profile sync and the
 * /v1.0/me/profile reply fill it; the screens read it and listen to its keys.
 */
public class ProfileStore {

    /**
     * Log tag, the simple class name "ProfileStore".
     */
    private static final String TAG = ProfileStore.class.getSimpleName();

    /**
     * Every accessor goes through here, so all keys live in the one file "com.jalsalix.profile";
     * Android caches the instance per name, so each call returns the same object and listeners
     * registered on it keep seeing later writes.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.jalsalix.profile", Context.MODE_PRIVATE);
    }

    /**
     * Default 0, so a counter that was never set reads the same as a stored 0.
     */
    private static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a read right after
     * this sees the new value.
     */
    private static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Default null; getGender alone uses "" for a missing value.
     */
    private static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    private static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /**
     * The first account of type "jalsalix.com", or null when there is none.
     */
    public static Account getAccount(Context context) {
        // Only the first account is used; with several of this type, the order AccountManager
        // returns decides which one.
        Account[] accounts = AccountManager.get(context).getAccountsByType("jalsalix.com");
        return accounts.length > 0 ? accounts[0] : null;
    }

    /**
     * Asks AccountManager for a token: adds the account through LoginActivity when there is none,
     * else gets its token, which logs in again when none is stored. Runs onSuccess once a token is
     * returned and onFailure otherwise, on handler (the main thread when null).
     */
    public static void requestAuthToken(Activity activity, final Runnable onSuccess,
            final Runnable onFailure, Handler handler) {
        // The same extras go to both addAccount and getAuthToken below.
        Bundle options = LoginAuthenticator.loginExtras(null);

        // AccountManager calls this once the request has finished, on handler, so exactly one of
        // the two Runnables is reached for each request.
        AccountManagerCallback<Bundle> callback = new AccountManagerCallback<Bundle>() {
            @Override
            public void run(AccountManagerFuture<Bundle> future) {
                try {
                    // The future is already done when the callback runs, so getResult does not
                    // block; a cancel, an authenticator or IO error, or an empty token all end in
                    // onFailure.
                    if (!TextUtils.isEmpty(future.getResult().getString(AccountManager.KEY_AUTHTOKEN))) {
                        onSuccess.run();
                        return;
                    }
                } catch (Exception e) {
                    Logger.warn(TAG, "No auth token", e);
                }
                onFailure.run();
            }
        };

        // The activity serves both as the Context for AccountManager and as the Activity it uses
        // to launch the login screen when one is needed.
        AccountManager manager = AccountManager.get(activity);
        Account account = getAccount(activity);
        if (account == null) {
            // The addAccount result reaches the same callback, so it counts as success only if the
            // authenticator's result bundle carries a token.
            manager.addAccount("jalsalix.com", "GALRALIO", null, options, activity, callback, handler);
        } else {
            // "GALRALIO" is the token type in both branches, so adding an account and reusing one
            // ask for the same token.
            manager.getAuthToken(account, "GALRALIO", options, activity, callback, handler);
        }
    }

    /**
     * Stores the /v1.0/me/profile reply: the user's names, gender and birth date, the band's
     * discovery token (hex) and the date of the first daily goal (RFC 3339). The hi-res fuel
     * epoch starts at today the first time a profile is stored.
     */
    public static void updateProfile(Context context, JSONObject profile) {
        // One editor for all fields and one apply at the end, so the reply lands as a single
        // commit instead of one write per field.
        SharedPreferences.Editor editor = prefs(context).edit();
        // optString with a null fallback gives null for a missing field, and putString with null
        // removes the key, so a field absent from the reply clears the value stored before.
        editor.putString("upmId", profile.optString("upmId", null));
        editor.putString("screenName", profile.optString("screenName", null));
        editor.putString("first_name", profile.optString("firstName", null));
        editor.putString("last_name", profile.optString("lastName", null));
        // Falls back to "" to match the default that getGender reads with.
        editor.putString("gender", profile.optString("gender", ""));
        editor.putString("dateOfBirth", profile.optString("dateOfBirth", null));
        editor.putString("discoveryToken", profile.optString("discoveryToken", null));
        // With no fallback optString gives "" for a missing field, which skips the block and
        // leaves any earlier firstDailyGoalMillis in place.
        String firstGoal = profile.optString("firstDailyGoalDate");
        if (!TextUtils.isEmpty(firstGoal)) {
            // Parsed into a UTC Time and stored as epoch milliseconds; a string that parse3339
            // rejects throws out of updateProfile before apply, so nothing from the reply is
            // saved.
            Time time = new Time(Time.TIMEZONE_UTC);
            time.parse3339(firstGoal);
            editor.putLong("firstDailyGoalMillis", time.toMillis(false));
        }
        // The check reads the stored file, not this pending edit, so the epoch is set once and
        // survives later updates until clearProfile or setHiResFuelEpoch changes it.
        if (!prefs(context).contains("hiResFuelEpoch")) {
            editor.putLong("hiResFuelEpoch", TimeUtils.todayUtcStart().toMillis(false));
        }
        editor.apply();
    }

    /**
     * Removes every key, the hi-res fuel epoch included, so the next updateProfile starts a new
     * epoch at today.
     */
    public static void clearProfile(Context context) {
        prefs(context).edit().clear().apply();
    }

    /**
     * SharedPreferences holds its change listeners weakly, so the caller must keep its own
     * reference to the listener or the callbacks stop.
     */
    public static void registerPrefsListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener);
    }

    /**
     * Must be given the same listener object that was registered.
     */
    public static void unregisterPrefsListener(Context context,
            SharedPreferences.OnSharedPreferenceChangeListener listener) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(listener);
    }

    /**
     * The band's discovery token, or null before a profile with one was stored.
     */
    public static byte[] getDiscoveryToken(Context context) {
        String hex = getString(context, "discoveryToken");
        // An empty string counts as no token, the same as a missing key.
        return TextUtils.isEmpty(hex) ? null : HexUtils.hexToBytes(hex);
    }

    /**
     * -1 when no first daily goal is stored.
     */
    public static long getFirstDailyGoalMillis(Context context) {
        return prefs(context).getLong("firstDailyGoalMillis", -1);
    }

    /**
     * 0 until updateProfile or setHiResFuelEpoch has stored one, and again after clearProfile.
     */
    public static long getHiResFuelEpoch(Context context) {
        return prefs(context).getLong("hiResFuelEpoch", 0);
    }

    /**
     * Overwrites the epoch that updateProfile would otherwise keep.
     */
    public static void setHiResFuelEpoch(Context context, long epoch) {
        prefs(context).edit().putLong("hiResFuelEpoch", epoch).apply();
    }

    /**
     * Whole years since dateOfBirth, 0 when none is stored.
     */
    public static int getAge(Context context) {
        String dateOfBirth = getString(context, "dateOfBirth");
        if (TextUtils.isEmpty(dateOfBirth)) {
            return 0;
        }
        // Both Times use the default time zone; a dateOfBirth that parse3339 rejects throws from
        // here.
        Time birth = new Time();
        birth.parse3339(dateOfBirth);
        Time now = new Time();
        now.setToNow();
        // The year difference is lowered by one while this year's birthday is still ahead: a gap
        // of 30 years with birth month and day 6 and 15 against today's 6 and 14 gives 29, while
        // today's 6 and 15 gives 30.
        int age = now.year - birth.year;
        if (now.month < birth.month || (now.month == birth.month && now.monthDay < birth.monthDay)) {
            age--;
        }
        return age;
    }

    /**
     * Stored as given; getAge later parses it with parse3339, so it has to be an RFC 3339 date.
     */
    public static void setDateOfBirth(Context context, String dateOfBirth) {
        putString(context, "dateOfBirth", dateOfBirth);
    }

    /**
     * The records JSON from the snapshot, keyed by record name; null when none is stored or it
     * does not parse.
     */
    public static HashMap<String, Achievement> getUserRecords(Context context) {
        // The raw JSON array text from setUserRecords; it is parsed again on every call.
        String records = getString(context, "userRecords");
        if (records != null) {
            try {
                // Text that is not a JSON array lands in the catch and the method returns null,
                // the same as when nothing is stored.
                return ProfileParser.parseAchievements(new JSONArray(records));
            } catch (JSONException e) {
                Logger.warn(TAG, "Could not parse user records", e);
            }
        }
        return null;
    }

    /**
     * Not checked here; bad JSON only shows up later as a null from getUserRecords.
     */
    public static void setUserRecords(Context context, String records) {
        putString(context, "userRecords", records);
    }

    public static String getUpmId(Context context) {
        return getString(context, "upmId");
    }

    /**
     * updateProfile writes the same key, so the next profile reply overwrites this value.
     */
    public static void setUpmId(Context context, String upmId) {
        putString(context, "upmId", upmId);
    }

    public static String getScreenName(Context context) {
        return getString(context, "screenName");
    }

    public static String getFirstName(Context context) {
        return getString(context, "first_name");
    }

    public static void setFirstName(Context context, String firstName) {
        // Shares the "first_name" key that updateProfile fills from the reply's firstName field.
        putString(context, "first_name", firstName);
    }

    public static String getLastName(Context context) {
        return getString(context, "last_name");
    }

    public static void setLastName(Context context, String lastName) {
        // Shares the "last_name" key that updateProfile fills from lastName.
        putString(context, "last_name", lastName);
    }

    public static void setConcatenatedName(Context context, String concatenatedName) {
        putString(context, "concatenatedName", concatenatedName);
    }

    /**
     * "f", "m" or "" when unknown.
     */
    public static String getGender(Context context) {
        // Read directly instead of through getString so that a missing key gives "" rather than
        // null.
        return prefs(context).getString("gender", "");
    }

    public static void setGender(Context context, String gender) {
        putString(context, "gender", gender);
    }

    public static String getAvatarUrl(Context context) {
        return getString(context, "avatarURL");
    }

    public static void setAvatarUrl(Context context, String avatarUrl) {
        putString(context, "avatarURL", avatarUrl);
    }

    public static String getGlobalPrivacy(Context context) {
        return getString(context, "globalPrivacy");
    }

    public static void setGlobalPrivacy(Context context, String globalPrivacy) {
        putString(context, "globalPrivacy", globalPrivacy);
    }

    /**
     * This and the counters below read 0 when never set, including right after clearProfile.
     */
    public static int getCurrentStreak(Context context) {
        return getInt(context, "currentStreak");
    }

    public static void setCurrentStreak(Context context, int currentStreak) {
        putInt(context, "currentStreak", currentStreak);
    }

    public static int getLifetimeTotalFuel(Context context) {
        return getInt(context, "lifetimeTotalFuel");
    }

    public static void setLifetimeTotalFuel(Context context, int fuel) {
        // Stored as given; nothing here checks that the total agrees with the per-activity fuel
        // values.
        putInt(context, "lifetimeTotalFuel", fuel);
    }

    public static int get30DayFuelAverage(Context context) {
        return getInt(context, "30dayFuelAverage");
    }

    public static void set30DayFuelAverage(Context context, int fuel) {
        putInt(context, "30dayFuelAverage", fuel);
    }

    public static int get30DayStarAverage(Context context) {
        return getInt(context, "30dayStarAverage");
    }

    public static void set30DayStarAverage(Context context, int stars) {
        putInt(context, "30dayStarAverage", stars);
    }

    public static int get30DayPercentActive(Context context) {
        return getInt(context, "30dayPercentActive");
    }

    public static void set30DayPercentActive(Context context, int percent) {
        putInt(context, "30dayPercentActive", percent);
    }

    public static int getNextFuelMilestone(Context context) {
        return getInt(context, "nextFuelMilestone");
    }

    public static void setNextFuelMilestone(Context context, int fuel) {
        putInt(context, "nextFuelMilestone", fuel);
    }

    public static int getTotalDailyGoalsAchieved(Context context) {
        return getInt(context, "totalDailyGoalsAchieved");
    }

    public static void setTotalDailyGoalsAchieved(Context context, int goals) {
        putInt(context, "totalDailyGoalsAchieved", goals);
    }

    public static int getLifetimeActiveDays(Context context) {
        return getInt(context, "lifetimeActiveDays");
    }

    public static void setLifetimeActiveDays(Context context, int days) {
        putInt(context, "lifetimeActiveDays", days);
    }

    public static int getLifetimeAvgDailyFuel(Context context) {
        return getInt(context, "lifetimeAvgDailyFuel");
    }

    public static void setLifetimeAvgDailyFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgDailyFuel", fuel);
    }

    public static int getLifetimeAvgWeeklyFuel(Context context) {
        return getInt(context, "lifetimeAvgWeeklyFuel");
    }

    public static void setLifetimeAvgWeeklyFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgWeeklyFuel", fuel);
    }

    public static int getLifetimeAvgMonthlyFuel(Context context) {
        return getInt(context, "lifetimeAvgMonthlyFuel");
    }

    public static void setLifetimeAvgMonthlyFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgMonthlyFuel", fuel);
    }

    public static int getLifetimeAvgSundayFuel(Context context) {
        return getInt(context, "lifetimeAvgSundayFuel");
    }

    public static void setLifetimeAvgSundayFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgSundayFuel", fuel);
    }

    public static int getLifetimeAvgMondayFuel(Context context) {
        return getInt(context, "lifetimeAvgMondayFuel");
    }

    public static void setLifetimeAvgMondayFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgMondayFuel", fuel);
    }

    public static int getLifetimeAvgTuesdayFuel(Context context) {
        return getInt(context, "lifetimeAvgTuesdayFuel");
    }

    public static void setLifetimeAvgTuesdayFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgTuesdayFuel", fuel);
    }

    public static int getLifetimeAvgWednesdayFuel(Context context) {
        return getInt(context, "lifetimeAvgWednesdayFuel");
    }

    public static void setLifetimeAvgWednesdayFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgWednesdayFuel", fuel);
    }

    public static int getLifetimeAvgThursdayFuel(Context context) {
        return getInt(context, "lifetimeAvgThursdayFuel");
    }

    public static void setLifetimeAvgThursdayFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgThursdayFuel", fuel);
    }

    public static int getLifetimeAvgFridayFuel(Context context) {
        return getInt(context, "lifetimeAvgFridayFuel");
    }

    public static void setLifetimeAvgFridayFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgFridayFuel", fuel);
    }

    // The day view's PreferenceChangeListener listens for this key.
    public static int getLifetimeAvgSaturdayFuel(Context context) {
        return getInt(context, "lifetimeAvgSatdayFuel");
    }

    public static void setLifetimeAvgSaturdayFuel(Context context, int fuel) {
        putInt(context, "lifetimeAvgSatdayFuel", fuel);
    }

    public static int getLifetimeBandFuel(Context context) {
        return getInt(context, "lifetimeBandFuel");
    }

    public static void setLifetimeBandFuel(Context context, int fuel) {
        putInt(context, "lifetimeBandFuel", fuel);
    }

    public static int getLifetimeBasketballFuel(Context context) {
        return getInt(context, "lifetimeBasketballFuel");
    }

    public static void setLifetimeBasketballFuel(Context context, int fuel) {
        putInt(context, "lifetimeBasketballFuel", fuel);
    }

    public static int getLifetimeRunningFuel(Context context) {
        return getInt(context, "lifetimeRunningFuel");
    }

    public static void setLifetimeRunningFuel(Context context, int fuel) {
        putInt(context, "lifetimeRunningFuel", fuel);
    }

    public static int getLifetimeTrainingFuel(Context context) {
        return getInt(context, "lifetimeTrainingFuel");
    }

    public static void setLifetimeTrainingFuel(Context context, int fuel) {
        putInt(context, "lifetimeTrainingFuel", fuel);
    }

    /**
     * null when no range has been stored.
     */
    public static String getCommunityAgeRange(Context context) {
        return getString(context, "communityAgeRange");
    }

    public static void setCommunityAgeRange(Context context, String range) {
        putString(context, "communityAgeRange", range);
    }

    public static int getCommunityAverageFuel(Context context) {
        return getInt(context, "communityAverageFuel");
    }

    public static void setCommunityAverageFuel(Context context, int fuel) {
        putInt(context, "communityAverageFuel", fuel);
    }

    public static int getSessionDuration(Context context) {
        return getInt(context, "sessionDuration");
    }

    /**
     * Stored without a range check; 0 is also what the getter returns when unset.
     */
    public static void setSessionDuration(Context context, int seconds) {
        putInt(context, "sessionDuration", seconds);
    }

    public static String getCustomSessionTag(Context context) {
        return getString(context, "customSessionTag");
    }

    public static void setCustomSessionTag(Context context, String tag) {
        putString(context, "customSessionTag", tag);
    }

    /**
     * false until setContactsConnected(true) is called, and again after clearProfile.
     */
    public static boolean isContactsConnected(Context context) {
        return prefs(context).getBoolean("contactsConnected", false);
    }

    public static void setContactsConnected(Context context, boolean connected) {
        prefs(context).edit().putBoolean("contactsConnected", connected).apply();
    }

    public static boolean isStatisticsToolTipViewed(Context context) {
        return prefs(context).getBoolean("statisticsToolTipViewed", false);
    }

    /**
     * Only ever sets true; clearProfile is the one shown way back to false.
     */
    public static void markStatisticsToolTipViewed(Context context) {
        prefs(context).edit().putBoolean("statisticsToolTipViewed", true).apply();
    }

    public static boolean isMasterFuelInfoViewed(Context context) {
        return prefs(context).getBoolean("masterFuelInfoViewed", false);
    }

    /**
     * The same one-way flag as the statistics tool tip, under its own key.
     */
    public static void markMasterFuelInfoViewed(Context context) {
        prefs(context).edit().putBoolean("masterFuelInfoViewed", true).apply();
    }
}
