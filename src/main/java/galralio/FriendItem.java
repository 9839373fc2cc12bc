package galralio;

/**
 * A person in one of the friends lists: an invitation candidate, a search result or a friend.
 * Every field is final, so a changed flag goes through a copy made by withPending.
 */
public abstract class FriendItem {

    public final String upmid;
    /**
     * The friend_status of the row the item was read from; 0 for items built from server replies.
     */
    public final int type;
    public final String screenName;
    public final String firstName;
    public final String lastName;
    public final String displayName;
    public final String pictureUri;
    /**
     * Already a friend of the user.
     */
    public final boolean isFriend;
    /**
     * An invitation to or from this person is waiting.
     */
    public final boolean isPending;

    public FriendItem(String upmid,
                      int type,
                      String screenName,
                      String firstName,
                      String lastName,
                      String displayName,
                      String pictureUri,
                      boolean isFriend,
                      boolean isPending) {
        this.upmid = upmid;
        this.type = type;
        this.screenName = screenName;
        this.firstName = firstName;
        this.lastName = lastName;
        this.displayName = displayName;
        this.pictureUri = pictureUri;
        this.isFriend = isFriend;
        this.isPending = isPending;
    }

    /**
     * Returns a copy of this item with only the pending flag replaced.
     */
    public abstract FriendItem withPending(boolean isPending);
}
