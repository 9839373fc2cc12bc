/*
 * Immutable invite notification filled through a reusable builder: setters store raw values,
 * setCreated turns a timestamp string into UTC milliseconds, and build copies the current values
 * into a new instance, so calling reset afterwards leaves built notifications untouched.
 */
package galralio;

import android.text.format.Time;

/**
 * One friend invite notification as NotificationsParser reads it.
 */
public class FriendInviteNotification {
    public final String upmId;
    public final String notificationUuid;
    public final String screenName;
    public final String firstName;
    public final String lastName;
    public final String profilePictureUri;
    public final int notificationStatus;
    public final long createdUtcMillis;

    /**
     * Several builder fields land under other names: fromUpmId becomes upmId, id notificationUuid,
     * displayName screenName, avatarUrl profilePictureUri and readStatus notificationStatus.
     */
    private FriendInviteNotification(Builder b) {
        upmId = b.fromUpmId;
        notificationUuid = b.id;
        screenName = b.displayName;
        firstName = b.firstName;
        lastName = b.lastName;
        profilePictureUri = b.avatarUrl;
        notificationStatus = b.readStatus;
        createdUtcMillis = b.createdUtcMillis;
    }

    public static class Builder {
        private String fromUpmId;
        private String id;
        private String firstName;
        private String lastName;
        private String displayName;
        private String avatarUrl;
        /**
         * Defaults to 0, which setReadStatus treats as unread.
         */
        private int readStatus;
        private long createdUtcMillis;

        public Builder reset() {
            // One chained assignment clears all six strings, so the next notification inherits
            // none of the last one's values.
            fromUpmId = id = firstName = lastName = displayName = avatarUrl = null;
            readStatus = 0;
            createdUtcMillis = 0;
            return this;
        }

        public Builder setFromUpmId(String fromUpmId) {
            this.fromUpmId = fromUpmId;
            return this;
        }

        public Builder setId(String id) {
            this.id = id;
            return this;
        }

        public Builder setFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        /**
         * 1 read, 0 unread.
         */
        public Builder setReadStatus(int readStatus) {
            this.readStatus = readStatus;
            return this;
        }

        /**
         * created is an RFC 3339 time.
         */
        public Builder setCreated(String created) {
            // Parsing in UTC and calling toMillis gives epoch time; for example
            // 2014-03-01T10:00:00Z yields 1393668000000. A malformed string makes parse3339 throw
            // TimeFormatException.
            Time time = new Time(Time.TIMEZONE_UTC);
            time.parse3339(created);
            this.createdUtcMillis = time.toMillis(false);
            return this;
        }

        /**
         * Nothing is validated: fields never set stay null, or 0 for the status and time.
         */
        public FriendInviteNotification build() {
            return new FriendInviteNotification(this);
        }
    }
}
