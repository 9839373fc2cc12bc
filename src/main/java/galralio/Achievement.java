/*
 * Holds one achievement as immutable public fields, with a reusable fluent builder that
 * ProfileParser fills from each JSON entry and turns into a new Achievement on each build call.
 */
package galralio;

/**
 * Provides general, model information about a particular achievement.
 */
public class Achievement {
  public final String name;
  public final int value;
  public final String achievementId;
  /**
   * Kept as the text the parser read, with no date parsing, so callers must interpret its format
   * themselves.
   */
  public final String dateAchieved;

  public Achievement(String name, int value, String achievementId, String dateAchieved) {
    super();
    this.name = name;
    this.value = value;
    this.achievementId = achievementId;
    this.dateAchieved = dateAchieved;
  }

  public static class AchievementBuilder {
    private String name;
    private int value;
    private String achievementId;
    private String dateAchieved;

    public AchievementBuilder setName(String name) {
      this.name = name;
      return this;
    }
    public AchievementBuilder setValue(int value) {
      this.value = value;
      return this;
    }
    public AchievementBuilder setAchievementId(String achievementId) {
      this.achievementId = achievementId;
      return this;
    }
    public AchievementBuilder setDateAchieved(String dateAchieved) {
      this.dateAchieved = dateAchieved;
      return this;
    }

    /*
     * Clears all internal state so the builder can be reused.
     */
    public AchievementBuilder clear() {
      this.name = null;
      this.value = 0;
      this.achievementId = null;
      this.dateAchieved = null;
      return this;
    }

    /**
     * Each call constructs a fresh Achievement from the current values, so one builder can produce
     * many objects; values set earlier carry over unless clear() runs first.
     */
    public Achievement build() {
      return new Achievement(name, value, achievementId, dateAchieved);
    }
  }

}
