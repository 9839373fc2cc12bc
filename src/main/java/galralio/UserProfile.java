/*
 * Holds one user's profile as immutable public fields, filled by ProfileParser through the nested
 * UserProfileBuilder. The builder collects values through chained setters in any order, and
 * build() passes them all positionally to the constructor. Fields the parser never sets keep Java
 * defaults of 0, false or null. DailyGoal pairs a date-derived int with a fuel amount for one goal
 * of the current week.
 */
package galralio;

/**
 * Contains information about a particular user.
 */
public class UserProfile {
  public final String plusId;
  public final String upmId;
  public final String dateOfBirth;
  public final String gender;
  /**
   * Taken from the "all" activity entry, separate from the per-activity totals below.
   */
  public final int lifetimeTotalFuel;
  public final int averageFuel;
  public final int averageStars;
  public final int percentDaysActive;
  /**
   * Filled from fuelMilestoneMarkers: fuelRank holds lastFuelMilestone and starRank holds
   * nextFuelMilestone.
   */
  public final int fuelRank;
  public final int starRank;

  /**
   * Null when the server sent no avatar or an empty one, so ProfileParser never stores an empty
   * string here.
   */
  public final String avatarUrl;
  /**
   * ProfileParser sets 1 when the response has no activity type list.
   */
  public final int activityTypeCount;
  public final String screenName;
  public final String firstName;
  public final String lastName;
  public final String concatenatedName;
  /**
   * JSON text of the records array, not a parsed structure; callers must parse it again to use it.
   */
  public final String records;

  public final int lifetimeAverageFuelDay;
  public final int lifetimeAverageFuelWeek;
  public final int lifetimeAverageFuelMonth;
  public final int activeDays;
  public final int galralioTotalFuel;
  /**
   * The running, basketball and training totals each come from the lifetimeTotalFuel in their own
   * activity entry's metrics.
   */
  public final int runningTotalFuel;
  public final int basketballTotalFuel;
  public final int trainingTotalFuel;
  public final int totalDailyGoalsAchieved;

  /**
   * The seven weekday averages stay 0 when the response has no averageWeekDayFuels.
   */
  public final int sundayFuel;
  public final int mondayFuel;
  public final int tuesdayFuel;
  public final int wednesdayFuel;
  public final int thursdayFuel;
  public final int fridayFuel;
  public final int saturdayFuel;
  /**
   * Seven slots filled by position in the server's list; slots without a goal are null, and a
   * profile parsed without app-specific objects has a null array. The array is stored as given, so
   * its elements can still change after construction.
   */
  public final DailyGoal[] dailyGoals;

  /**
   * Raw JSON text of the friends array; friendsCount is the server's count, read separately.
   */
  public final String friendsList;
  public final int friendsCount;

  /**
   * Set to "PRIVATE" when the server returned an empty userInfo array.
   */
  public final String globalPrivacy;
  public final boolean facebookLinked;

  public final int currentStreak;

  public static class DailyGoal {
    /**
     * ProfileParser stores the result of TimeUtils.toDateInt here and the goal value, truncated to
     * int, in fuel.
     */
    public final int dayOfWeek;
    public final int fuel;

    public DailyGoal(int dayOfWeek, int fuel) {
      this.dayOfWeek = dayOfWeek;
      this.fuel = fuel;
    }
  }

  /**
   * Arguments are positional and many neighbours share a type, so swapping two ints or two strings
   * compiles but silently misplaces data; build() must pass values in exactly this order.
   */
  public UserProfile(String plusId, String upmId, int lifetimeTotalFuel,
      int averageFuel, int averageStars, int percentDaysActive,
      String screenName, String firstName, String lastName, String concatenatedName, String avatarUrl,
      String records, int fuelRank, int starRank, String gender, int activityTypeCount,
      int lifetimeAverageFuelDay, int lifetimeAverageFuelWeek, int lifetimeAverageFuelMonth,
      int activeDays, int sundayFuel, int mondayFuel, int tuesdayFuel, int wednesdayFuel,
      int thursdayFuel, int fridayFuel, int saturdayFuel, int galralioTotalFuel,
      int runningTotalFuel, int basketballTotalFuel, int trainingTotalFuel,
      int totalDailyGoalsAchieved, String friendsList, int friendsCount,
      String globalPrivacy, DailyGoal[] dailyGoals, boolean facebookLinked, String dateOfBirth,
      int currentStreak) {
    super();

    this.plusId = plusId;
    this.upmId = upmId;
    this.lifetimeTotalFuel = lifetimeTotalFuel;
    this.averageFuel = averageFuel;
    this.averageStars = averageStars;
    this.percentDaysActive = percentDaysActive;
    this.avatarUrl = avatarUrl;
    this.screenName = screenName;
    this.firstName = firstName;
    this.lastName = lastName;
    this.concatenatedName = concatenatedName;
    this.records = records;
    this.fuelRank = fuelRank;
    this.starRank = starRank;
    this.gender = gender;
    this.activityTypeCount = activityTypeCount;
    this.lifetimeAverageFuelDay = lifetimeAverageFuelDay;
    this.lifetimeAverageFuelWeek = lifetimeAverageFuelWeek;
    this.lifetimeAverageFuelMonth = lifetimeAverageFuelMonth;
    this.activeDays = activeDays;
    this.sundayFuel = sundayFuel;
    this.mondayFuel = mondayFuel;
    this.tuesdayFuel = tuesdayFuel;
    this.wednesdayFuel = wednesdayFuel;
    this.thursdayFuel = thursdayFuel;
    this.fridayFuel = fridayFuel;
    this.saturdayFuel = saturdayFuel;
    this.galralioTotalFuel = galralioTotalFuel;
    this.runningTotalFuel = runningTotalFuel;
    this.basketballTotalFuel = basketballTotalFuel;
    this.trainingTotalFuel = trainingTotalFuel;
    this.totalDailyGoalsAchieved = totalDailyGoalsAchieved;
    this.friendsList = friendsList;
    this.friendsCount = friendsCount;
    this.globalPrivacy = globalPrivacy;
    // The reference is stored as given, so the builder and the profile share the same array.
    this.dailyGoals = dailyGoals;
    this.facebookLinked = facebookLinked;
    this.dateOfBirth = dateOfBirth;
    this.currentStreak = currentStreak;
  }

  /**
   * Each setter returns the builder itself so calls can be chained, and any field left unset
   * reaches the constructor as 0, false or null. build() may be called again and then produces a
   * new profile from the current values.
   */
  public static class UserProfileBuilder {
    private String plusId;
    private String upmId;
    private String dateOfBirth;
    private int lifetimeTotalFuel;
    private int averageFuel;
    private int averageStars;
    private int percentDaysActive;

    private int fuelRank;
    private int starRank;
    /**
     * The parser fills these day, week and month averages, activeDays and galralioTotalFuel from
     * the "galralio" metrics only.
     */
    private int lifetimeAverageFuelDay;
    private int lifetimeAverageFuelWeek;
    private int lifetimeAverageFuelMonth;
    private int activeDays;
    private int mondayFuel;
    private int tuesdayFuel;
    private int wednesdayFuel;
    private int thursdayFuel;
    private int fridayFuel;
    private int saturdayFuel;
    private int sundayFuel;
    private String avatarUrl;
    private String screenName;
    private String firstName;
    private String lastName;
    private String concatenatedName;
    private String gender;
    private int activityTypeCount;
    /**
     * Holds the JSON text of the "galralio" records array as the parser wrote it, not a parsed
     * structure.
     */
    private String records;

    /**
     * These five are public while their neighbours are private, so code can assign them directly
     * as well as through the setters.
     */
    public int galralioTotalFuel;
    public int runningTotalFuel;
    public int basketballTotalFuel;
    public int trainingTotalFuel;
    public int totalDailyGoalsAchieved;


    private String friendsList;
    private int friendsCount;
    private String globalPrivacy;
    private DailyGoal[] dailyGoals;
    private boolean facebookLinked;
    private int currentStreak;

    public UserProfileBuilder() {
      super();
    }

    public UserProfileBuilder setPlusId(String plusId) {
      this.plusId = plusId;
      return this;
    }
    public UserProfileBuilder setUpmId(String upmId) {
      this.upmId = upmId;
      return this;
    }
    /**
     * ProfileParser calls this only for the "all" activity entry; a second such entry overwrites
     * the first value.
     */
    public UserProfileBuilder setLifetimeTotalFuel(int lifetimeTotalFuel) {
      this.lifetimeTotalFuel = lifetimeTotalFuel;
      return this;
    }

    public UserProfileBuilder setAverageFuel(int averageFuel) {
      this.averageFuel = averageFuel;
      return this;
    }
    public UserProfileBuilder setAverageStars(int averageStars) {
      this.averageStars = averageStars;
      return this;
    }

    public UserProfileBuilder setPercentDaysActive(int percentDaysActive) {
      this.percentDaysActive = percentDaysActive;
      return this;
    }
    public UserProfileBuilder setAvatarUrl(String avatarUrl) {
      this.avatarUrl = avatarUrl;
      return this;
    }
    public UserProfileBuilder setScreenName(String screenName) {
      this.screenName = screenName;
      return this;
    }
    public UserProfileBuilder setFirstName(String firstName) {
      this.firstName = firstName;
      return this;
    }
    public UserProfileBuilder setLastName(String lastName) {
      this.lastName = lastName;
      return this;
    }
    public UserProfileBuilder setConcatenatedName(String concatenatedName) {
      this.concatenatedName = concatenatedName;
      return this;
    }
    public UserProfileBuilder setGender(String gender) {
      this.gender = gender;
      return this;
    }
    public UserProfileBuilder setRecords(String records) {
      this.records = records;
      return this;
    }
    public UserProfileBuilder setFriendsList(String friendsList) {
      this.friendsList = friendsList;
      return this;
    }
    public UserProfileBuilder setGlobalPrivacy(String globalPrivacy) {
      this.globalPrivacy = globalPrivacy;
      return this;
    }
    public UserProfileBuilder setDateOfBirth(String dateOfBirth) {
      this.dateOfBirth = dateOfBirth;
      return this;
    }
    /**
     * Stores the array reference without copying, so later changes to it show through in any
     * profile built from this builder.
     */
    public UserProfileBuilder setDailyGoals(DailyGoal[] dailyGoals) {
      this.dailyGoals = dailyGoals;
      return this;
    }
    public UserProfileBuilder setFacebookLinked(boolean facebookLinked) {
      this.facebookLinked = facebookLinked;
      return this;
    }
    public UserProfileBuilder setStarRank(int starRank) {
      this.starRank = starRank;
      return this;
    }
    public UserProfileBuilder setFuelRank(int fuelRank) {
      this.fuelRank = fuelRank;
      return this;
    }
    public UserProfileBuilder setLifetimeAverageFuelDay(int lifetimeAverageFuelDay) {
      this.lifetimeAverageFuelDay = lifetimeAverageFuelDay;
      return this;
    }
    public UserProfileBuilder setLifetimeAverageFuelWeek(int lifetimeAverageFuelWeek) {
      this.lifetimeAverageFuelWeek = lifetimeAverageFuelWeek;
      return this;
    }
    public UserProfileBuilder setLifetimeAverageFuelMonth(int lifetimeAverageFuelMonth) {
      this.lifetimeAverageFuelMonth = lifetimeAverageFuelMonth;
      return this;
    }
    public UserProfileBuilder setActiveDays(int activeDays) {
      this.activeDays = activeDays;
      return this;
    }
    public UserProfileBuilder setSundayFuel(int sundayFuel) {
      this.sundayFuel = sundayFuel;
      return this;
    }
    public UserProfileBuilder setMondayFuel(int mondayFuel) {
      this.mondayFuel = mondayFuel;
      return this;
    }
    public UserProfileBuilder setTuesdayFuel(int tuesdayFuel) {
      this.tuesdayFuel = tuesdayFuel;
      return this;
    }
    public UserProfileBuilder setWednesdayFuel(int wednesdayFuel) {
      this.wednesdayFuel = wednesdayFuel;
      return this;
    }
    public UserProfileBuilder setThursdayFuel(int thursdayFuel) {
      this.thursdayFuel = thursdayFuel;
      return this;
    }
    public UserProfileBuilder setFridayFuel(int fridayFuel) {
      this.fridayFuel = fridayFuel;
      return this;
    }
    public UserProfileBuilder setSaturdayFuel(int saturdayFuel) {
      this.saturdayFuel = saturdayFuel;
      return this;
    }
    public UserProfileBuilder setGalralioTotalFuel(int galralioTotalFuel) {
      this.galralioTotalFuel = galralioTotalFuel;
      return this;
    }
    public UserProfileBuilder setRunningTotalFuel(int runningTotalFuel) {
      this.runningTotalFuel = runningTotalFuel;
      return this;
    }
    public UserProfileBuilder setBasketballTotalFuel(int basketballTotalFuel) {
      this.basketballTotalFuel = basketballTotalFuel;
      return this;
    }
    public UserProfileBuilder setTrainingTotalFuel(int trainingTotalFuel) {
      this.trainingTotalFuel = trainingTotalFuel;
      return this;
    }
    public UserProfileBuilder setTotalDailyGoalsAchieved(int totalDailyGoalsAchieved) {
      this.totalDailyGoalsAchieved = totalDailyGoalsAchieved;
      return this;
    }
    /**
     * Set only when friendsList carries a non-null count; otherwise it stays 0 even if the friends
     * array is present.
     */
    public UserProfileBuilder setFriendsCount(int friendsCount) {
      this.friendsCount = friendsCount;
      return this;
    }
    public UserProfileBuilder setActivityTypeCount(int activityTypeCount) {
      this.activityTypeCount = activityTypeCount;
      return this;
    }
    /**
     * Stays 0 when the response lacks requestingAppSecificObjects.
     */
    public UserProfileBuilder setCurrentStreak(int currentStreak) {
      this.currentStreak = currentStreak;
      return this;
    }

    /**
     * Reads every field at call time and maps each one into its constructor slot; for example,
     * galralioTotalFuel goes after saturdayFuel and before runningTotalFuel. A field added to
     * UserProfile needs a builder field, a setter and a matching position here.
     */
    public UserProfile build() {
      return new UserProfile(plusId, upmId, lifetimeTotalFuel, averageFuel, averageStars,
          percentDaysActive, screenName, firstName, lastName, concatenatedName, avatarUrl, records,
          fuelRank, starRank, gender, activityTypeCount, lifetimeAverageFuelDay,
          lifetimeAverageFuelWeek, lifetimeAverageFuelMonth, activeDays, sundayFuel, mondayFuel,
          tuesdayFuel, wednesdayFuel, thursdayFuel, fridayFuel, saturdayFuel, galralioTotalFuel,
          runningTotalFuel, basketballTotalFuel, trainingTotalFuel, totalDailyGoalsAchieved,
          friendsList, friendsCount, globalPrivacy, dailyGoals, facebookLinked, dateOfBirth,
          currentStreak);
    }
  }
}
