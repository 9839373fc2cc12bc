package galralio;

/**
 * One friend invite as the notifications screen lists it. Only the status changes, when the
 * invite is accepted.
 */
public class Invite {
    public final String firstName;
    public final String lastName;
    public final String pictureUri;
    public final String upmid;
    public final long timestamp;
    /**
     * The friend_status: 0 accepted, 3 pending.
     */
    public int status;

    public Invite(String firstName, String lastName, String pictureUri, String upmid, long timestamp, int status) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.pictureUri = pictureUri;
        this.upmid = upmid;
        this.timestamp = timestamp;
        this.status = status;
    }
}
