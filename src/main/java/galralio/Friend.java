package galralio;

/**
 * A friend as the profile screen shows it: id, display name and avatar URL.
 */
public class Friend {
  public final String upmid;
  public final String name;
  public final String imageUrl;

  public Friend(String upmid, String name, String imageUrl) {
    this.upmid = upmid;
    this.name = name;
    this.imageUrl = imageUrl;
  }
}
