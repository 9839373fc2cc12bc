package com.jalsalix.fb.profile;

import galralio.Achievement;
import galralio.Friend;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * One user's profile as the profile screen shows it, built by ProfileDataManager from the local
 * store (own user) or from the profile web API (other users).
 */
public class ProfileData {

    public final String upmid;
    public final String firstName;
    public final String lastName;
    public final String screenName;
    public final int totalFuel;
    public final int average30DayFuel;
    public final int average30DayStars;
    public final int nextMilestoneFuel;
    /** Lifetime fuel per activity: band, basketball, running and training. */
    public final int otherCount;
    public final int basketballCount;
    public final int runCount;
    public final int trainingCount;
    public final int dailyGoalsAchieved;
    public final String avatarUrl;
    public final String gender;
    /** The viewer's friend status with this user; 0 for the own profile. */
    public final int privacyLevel;
    public final HashMap<String, Achievement> records;
    /** Up to four friends shown on the profile. */
    public final ArrayList<Friend> friends;
    /** The user's total friend count, shown in the friends title. */
    public final int friendsTitle;
    public final int activeDays;
    public final String globalPrivacy;

    public ProfileData(String upmid, String firstName, String lastName, String screenName,
            int totalFuel, int average30DayFuel, int average30DayStars, int percentActive30Day,
            int nextMilestoneFuel, int bandFuel, int basketballFuel, int runningFuel, int trainingFuel,
            int dailyGoalsAchieved, String avatarUrl, String gender, int friendStatus,
            HashMap<String, Achievement> records, ArrayList<Friend> friends, int friendCount,
            int activeDays, String globalPrivacy) {
        this.upmid = upmid;
        this.firstName = firstName;
        this.lastName = lastName;
        this.screenName = screenName;
        this.totalFuel = totalFuel;
        this.average30DayFuel = average30DayFuel;
        this.average30DayStars = average30DayStars;
        this.nextMilestoneFuel = nextMilestoneFuel;
        this.otherCount = bandFuel;
        this.basketballCount = basketballFuel;
        this.runCount = runningFuel;
        this.trainingCount = trainingFuel;
        this.dailyGoalsAchieved = dailyGoalsAchieved;
        this.avatarUrl = avatarUrl;
        this.gender = gender;
        this.privacyLevel = friendStatus;
        this.records = records;
        this.friends = friends;
        this.friendsTitle = friendCount;
        this.activeDays = activeDays;
        this.globalPrivacy = globalPrivacy;
    }

    /**
     * Daily goals reached as a whole percentage of the active days: 45 goals in 60 days gives 75.
     * No active days gives 0.
     */
    public int goalsHitPercent() {
        return activeDays > 0 ? dailyGoalsAchieved * 100 / activeDays : 0;
    }
}
