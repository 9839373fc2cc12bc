/*
 * Converts the profile server's JSON into model objects: a UserProfile, a name-keyed achievement
 * map and a friend list. parseUserInfo reads the response in a fixed order (user info,
 * per-activity totals, activity types, app-specific averages and goals, milestones, friends) into
 * one UserProfileBuilder, calling parseDailyGoals for the current week's goals. Several required
 * pieces end the parse with a null result, while absent optional sections leave the builder
 * defaults of 0, false or null. Keys read with the get methods throw JSONException to the caller
 * when missing.
 */
package galralio;

import android.text.TextUtils;
import android.text.format.Time;

import galralio.Achievement.AchievementBuilder;
import galralio.UserProfile.DailyGoal;
import galralio.UserProfile.UserProfileBuilder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileParser {

  private static final String TAG = ProfileParser.class.getSimpleName();

  public static UserProfile parseUserInfo(JSONObject response) throws JSONException {

    /** Parse user info data from the server's response */
    final UserProfileBuilder builder = new UserProfileBuilder();

    JSONArray userInfoArray = response.getJSONArray("userInfo");
    JSONObject userInfo;
    if (userInfoArray == null) {
      Logger.warn(TAG, "Could not find user info in response object");
      return null;
    } else {
      // An empty userInfo array yields a profile whose only set field is globalPrivacy "PRIVATE";
      // totals, averages and friends are not read at all.
      if (userInfoArray.length() == 0) {
        return builder.setGlobalPrivacy("PRIVATE").build();
      }
    }

    // Only the first entry is used; any further users in the array are ignored.
    userInfo = userInfoArray.getJSONObject(0);
    if (userInfo != null) {
      builder
          .setUpmId(userInfo.optString("upmId"))
          .setPlusId(userInfo.optString("plusId"))
          .setScreenName(userInfo.optString("screenName"))
          .setLastName(userInfo.optString("lastName"))
          .setFirstName(userInfo.optString("firstName"))
          .setConcatenatedName(userInfo.optString("concatenatedName"))
          .setGender(userInfo.optString("gender"))
          .setDateOfBirth(userInfo.optString("dateOfBirth"))
          .setGlobalPrivacy(userInfo.optString("globalPrivacy"))
          .setFacebookLinked(userInfo.optBoolean("isFacebookLinked"));
      // JSON null and missing keys both become null here, and an empty string is dropped too, so
      // avatarUrl is either non-empty or left unset.
      String avatarUrl = userInfo.isNull("avatarFullUrl") ? null : userInfo.optString("avatarFullUrl");
      if (!TextUtils.isEmpty(avatarUrl)) {
        builder.setAvatarUrl(avatarUrl);
      }
    }

    JSONArray userTotals = response.getJSONArray("userTotals");
    if (userTotals == null) {
      Logger.warn(TAG, "Could not find userTotals info in response object");
      return null;
    }

    for (int i = 0; i < userTotals.length(); i++) {
      JSONObject userTotal = userTotals.getJSONObject(i);

      // Check that the activity exists.
      if (userTotal.isNull("activityType")) {
        continue;
      }

      // An "all" entry sets only the overall lifetime total, and the chain below finds no match
      // for it. If two entries share a type, the later one overwrites the earlier values.
      String activityType = userTotal.optString("activityType");
      if (activityType.equals("all")) {
        builder.setLifetimeTotalFuel(userTotal.optInt("lifetimeTotalFuel"));
      }

      if (activityType.equals("galralio")) {
        // Records are stored as raw JSON text; a galralio entry lacking records or metrics makes
        // the whole parse return null, discarding everything gathered so far.
        JSONArray records = userTotal.optJSONArray("records");
        if (records == null) {
          Logger.warn(TAG, "Could not find records in response object");
          return null;
        } else {
          builder.setRecords(records.toString());
        }

        JSONObject galralioMetrics = userTotal.optJSONObject("metrics");
        if (galralioMetrics == null) {
          Logger.warn(TAG, "Could not find galralio->metrics object in response object");
          return null;
        } else {
          builder
              .setLifetimeAverageFuelDay(galralioMetrics.optInt("lifetimeAverageFuelDay"))
              .setLifetimeAverageFuelWeek(galralioMetrics.optInt("lifetimeAverageFuelWeek"))
              .setLifetimeAverageFuelMonth(galralioMetrics.optInt("lifetimeAverageFuelMonth"))
              .setActiveDays(galralioMetrics.optInt("activeDays"))
              .setGalralioTotalFuel(galralioMetrics.optInt("lifetimeTotalFuel"))
              .setTotalDailyGoalsAchieved(galralioMetrics.optInt("totalDailyGoalsAchieved"));
        }
      } else if (activityType.equals("running")) {
        // Running, basketball and training each contribute only their metrics' lifetimeTotalFuel
        // to their own field; a missing metrics object aborts the parse with null. Other activity
        // types are ignored.
        JSONObject runningMetrics = userTotal.optJSONObject("metrics");
        if (runningMetrics == null) {
          Logger.warn(TAG, "Could not find running->metrics object in response object");
          return null;
        } else {
          builder.setRunningTotalFuel(runningMetrics.optInt("lifetimeTotalFuel"));
        }
      } else if (activityType.equals("basketball")) {
        JSONObject basketballMetrics = userTotal.optJSONObject("metrics");
        if (basketballMetrics == null) {
          Logger.warn(TAG, "Could not find basketball->metrics object in response object");
          return null;
        } else {
          builder.setBasketballTotalFuel(basketballMetrics.optInt("lifetimeTotalFuel"));
        }
      } else if (activityType.equals("training")) {
        JSONObject trainingMetrics = userTotal.optJSONObject("metrics");
        if (trainingMetrics == null) {
          Logger.warn(TAG, "Could not find training->metrics object in response object");
          return null;
        } else {
          builder.setTrainingTotalFuel(trainingMetrics.optInt("lifetimeTotalFuel"));
        }
      }
    }

    JSONArray activityTypeList = response.optJSONArray("activityTypeList");
    // Stays 1 when the list is absent; otherwise the count comes from
    // SyncJsonParser.parseSportActivities.
    int activityTypeCount = 1;
    if (activityTypeList != null) {
      activityTypeCount = SyncJsonParser.parseSportActivities(activityTypeList);
    }
    builder.setActivityTypeCount(activityTypeCount);

    JSONObject requestingAppSpecificObjects;
    // The whole block is optional, but once it is present, thirtyDayAverages and
    // dailyGoalsForCurrentWeek are read with get methods and throw JSONException when missing,
    // while averageWeekDayFuels may be absent and then leaves all seven weekday fields at 0.
    if (!response.isNull("requestingAppSecificObjects")) {
      requestingAppSpecificObjects = response.getJSONObject("requestingAppSecificObjects");
      builder.setCurrentStreak(requestingAppSpecificObjects.optInt("currentStreak"));
      JSONObject thirtyDayAverages =
          requestingAppSpecificObjects.getJSONObject("thirtyDayAverages");
      if (thirtyDayAverages == null) {
        Logger.warn(TAG, "Could not find averages info in response object");
        return null;
      } else {
        builder
            .setAverageFuel(thirtyDayAverages.optInt("averageFuel"))
            .setAverageStars(thirtyDayAverages.optInt("averageStars"))
            .setPercentDaysActive(thirtyDayAverages.optInt("percentDaysActive"));
      }
      JSONObject averageWeekDayFuels =
          requestingAppSpecificObjects.optJSONObject("averageWeekDayFuels");
      if (averageWeekDayFuels != null) {
        builder
            .setSundayFuel(averageWeekDayFuels.optInt("averageSundayFuel"))
            .setMondayFuel(averageWeekDayFuels.optInt("averageMondayFuel"))
            .setTuesdayFuel(averageWeekDayFuels.optInt("averageTuesdayFuel"))
            .setWednesdayFuel(averageWeekDayFuels.optInt("averageWednesdayFuel"))
            .setThursdayFuel(averageWeekDayFuels.optInt("averageThursdayFuel"))
            .setFridayFuel(averageWeekDayFuels.optInt("averageFridayFuel"))
            .setSaturdayFuel(averageWeekDayFuels.optInt("averageSaturdayFuel"));
      }
      JSONArray dailyGoals = requestingAppSpecificObjects.getJSONArray("dailyGoalsForCurrentWeek");
      if (dailyGoals != null) {
        builder.setDailyGoals(parseDailyGoals(dailyGoals));
      }
    }

    JSONObject fuelMilestoneMarkers;
    if (!response.isNull("fuelMilestoneMarkers")) {
      fuelMilestoneMarkers = response.getJSONObject("fuelMilestoneMarkers");
      // lastFuelMilestone is stored as fuelRank and nextFuelMilestone as starRank; for example,
      // last 1000 and next 2000 give fuelRank 1000 and starRank 2000.
      builder
          .setFuelRank(fuelMilestoneMarkers.optInt("lastFuelMilestone"))
          .setStarRank(fuelMilestoneMarkers.optInt("nextFuelMilestone"));
    }

    // Only the friends list and the number of friends are kept.
    JSONObject friendsList;
    if (!response.isNull("friendsList")) {
      friendsList = response.getJSONObject("friendsList");
      JSONArray friends = null;
      if (!friendsList.isNull("friends")) {
        // The array is kept as JSON text and the count is taken as sent; the two are not checked
        // against each other.
        friends = friendsList.getJSONArray("friends");
        builder.setFriendsList(friends.toString());
      }
      if (!friendsList.isNull("count")) {
        int friendsCount = friendsList.getInt("count");
        builder.setFriendsCount(friendsCount);
      }
    }
    return builder.build();
  }

  /**
   * Fills a fixed array of seven slots by list position, not by weekday: goal i goes to slot i,
   * fewer than seven goals leave trailing nulls, and more than seven throw
   * ArrayIndexOutOfBoundsException. A value of 1500.9 is truncated to 1500 by the int cast.
   */
  private static DailyGoal[] parseDailyGoals(JSONArray dailyGoals) throws JSONException {
    DailyGoal[] dailyGoalDays = new DailyGoal[7];

    for (int i = 0; i < dailyGoals.length(); i++) {
      Time time = new Time();

      JSONObject goalObject = dailyGoals.getJSONObject(i);

      // startTime is parsed as RFC 3339 text, and TimeUtils.setAllDay is applied before
      // TimeUtils.toDateInt turns it into the int stored as the goal's first field.
      time.parse3339(goalObject.getString("startTime"));
      TimeUtils.setAllDay(time);
      DailyGoal dailyGoal = new DailyGoal(
          TimeUtils.toDateInt(time), (int) goalObject.getDouble("value"));

      dailyGoalDays[i] = dailyGoal;
    }
    return dailyGoalDays;
  }

  /** Parse user achievement info */
  public static HashMap<String, Achievement> parseAchievements(JSONArray data) throws JSONException {
    // Keys the map by name, so a later entry with the same name replaces an earlier one, and
    // entries without a name share one key.
    HashMap<String, Achievement> achievements = new HashMap<String, Achievement>();
    AchievementBuilder achievementBuilder = new AchievementBuilder();
    for (int i = 0; i < data.length(); i++) {
      // Resetting before each entry keeps one entry's values from leaking into the next if a
      // setter call is ever left out.
      achievementBuilder.clear();
      JSONObject achievementObject = data.getJSONObject(i);
      String name = achievementObject.optString("name");
      achievementBuilder
        .setName(name)
        .setValue(achievementObject.optInt("value"))
        .setDateAchieved(achievementObject.optString("dateAchieved"))
        .setAchievementId(achievementObject.optString("achievementId"));

      achievements.put(name, achievementBuilder.build());
    }
    return achievements;
  }

  public static ArrayList<Friend> parseFriends(JSONArray friendsArray) throws JSONException {
    ArrayList<Friend> friends = new ArrayList<Friend>();
    for (int i = 0; i < friendsArray.length(); i++) {
      JSONObject f = friendsArray.getJSONObject(i);
      // upmId is required and throws JSONException when missing; name falls back through
      // optString, and a null avatar becomes an empty string.
      Friend newFriend = new Friend(f.getString("upmId"), f.optString("name"), f.isNull("avatar") ? "" : f.optString("avatar"));
      friends.add(newFriend);
    }
    return friends;
  }
}
