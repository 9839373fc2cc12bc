package galralio;

/**
 * Subclass of {@link FriendItem} which carries a list of string tags.
 */
public class TaggedInvitation extends FriendItem {

    public static final String TAG = TaggedInvitation.class.getSimpleName();

    /**
     * List of string tags.
     */
    public final String[] tags;

    /**
     * @param upmid The user's UPMID
     * @param type The user's type
     * @param screenName The user's preferred name
     * @param firstName The user's first name
     * @param lastName The user's last name
     * @param displayName The name used for display
     * @param pictureUri A URI pointing to the user's avatar
     * @param tags A list of string tags
     */
    public TaggedInvitation(String upmid,
                            int type,
                            String screenName,
                            String firstName,
                            String lastName,
                            String displayName,
                            String pictureUri,
                            boolean isFriend,
                            String[] tags,
                            boolean isPending) {
        super(upmid, type, screenName, firstName, lastName, displayName, pictureUri, isFriend, isPending);
        // Stored by reference, and null if the builder never set tags.
        this.tags = tags;
    }

    /**
     * Field values persist across build() calls until reset(), so one builder can produce several
     * invitations that share fields.
     */
    public static class Builder {
        private String upmid;
        private int type;
        private String screenName;
        private String firstName;
        private String lastName;
        private String pictureUri;
        private boolean isFriend;
        private String[] tagList;
        private boolean isPending;

        public Builder setUpmid(String upmid) {
            this.upmid = upmid;
            return this;
        }

        public Builder setType(int type) {
            this.type = type;
            return this;
        }

        public Builder setScreenName(String screenName) {
            this.screenName = screenName;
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

        public Builder setPictureUri(String pictureUri) {
            this.pictureUri = pictureUri;
            return this;
        }

        public Builder setFriend(boolean isFriend) {
            this.isFriend = isFriend;
            return this;
        }

        public Builder setTags(String[] tagList) {
            this.tagList = tagList;
            return this;
        }

        public Builder setPending(boolean isPending) {
            this.isPending = isPending;
            return this;
        }

        public Builder reset() {
            upmid = null;
            type = 0;
            screenName = null;
            firstName = null;
            lastName = null;
            pictureUri = null;
            isFriend = false;
            tagList = null;
            isPending = false;
            return this;
        }

        /**
         * Construct a {@link TaggedInvitation} object with a display name
         * of the format FIRST LAST in caps.
         */
        public TaggedInvitation build() {
            // Both names must be non-null, or toUpperCase throws. "Tom" and "Linn" give "TOM
            // LINN". Upper-casing uses the default locale.
            String displayName = String.format("%s %s",
                    firstName.toUpperCase(), lastName.toUpperCase());
            // tagList is passed by reference, so later changes to that array show in the built
            // invitation.
            return new TaggedInvitation(upmid,
                    type,
                    screenName,
                    firstName,
                    lastName,
                    displayName,
                    pictureUri,
                    isFriend,
                    tagList,
                    isPending);
        }
    }

    /**
     * Returns a copy with only the flag changed. The tags array is shared with this instance.
     */
    @Override
    public FriendItem withPending(boolean isPending) {
        return new TaggedInvitation(upmid,
                type,
                screenName,
                firstName,
                lastName,
                displayName,
                pictureUri,
                isFriend,
                tags,
                isPending);
    }
}
