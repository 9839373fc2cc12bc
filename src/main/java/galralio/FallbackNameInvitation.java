package galralio;

/**
 * Subclass of {@link FriendItem} which holds a "fallback name" used as a last resort
 * in display fields.
 */
public class FallbackNameInvitation extends FriendItem {

    public static final String TAG = FallbackNameInvitation.class.getSimpleName();

    /**
     * A fallback name for display purposes.
     */
    public final String fallbackName;

    public final String profileUrl;
    public final String visibility;
    public final String status;

    /**
     * Separate from the flag held by FriendItem, which the constructor fills from its isPending
     * argument.
     */
    public final boolean emailExists;

    /**
     * @param upmid The user's UPMID
     * @param screenName The user's preferred name
     * @param firstName The user's first name
     * @param lastName The user's last name
     * @param displayName The name used for display
     * @param pictureUri A URI pointing to the user's avatar
     * @param fallbackName The last-resort name to use
     */
    public FallbackNameInvitation(String upmid,
                                  String screenName,
                                  String firstName,
                                  String lastName,
                                  String displayName,
                                  String pictureUri,
                                  String profileUrl,
                                  String visibility,
                                  String fallbackName,
                                  boolean emailExists,
                                  String status,
                                  boolean isFriend,
                                  boolean isPending) {
        // Type is always 0. It is isPending, not emailExists, that goes to FriendItem's last argument.
        super(upmid, 0, screenName, firstName, lastName, displayName, pictureUri, isFriend, isPending);
        this.fallbackName = fallbackName;
        this.emailExists = emailExists;
        this.profileUrl = profileUrl;
        this.visibility = visibility;
        this.status = status;
    }

    /**
     * Field values persist across build() calls until reset(). FriendsResponseParser.parseSuggestions
     * keeps the e-mail address as the fallback name and the contact's name as the display name.
     */
    public static class Builder {
        private String upmid;
        private String screenName;
        private String firstName;
        private String lastName;
        private String displayName;
        private String pictureUri;
        private String profileUrl;
        private String visibility;
        private String fallbackName;
        private boolean emailExists;
        private String status;
        private boolean isFriend;
        private boolean isPending;

        public Builder setUpmid(String upmId) {
            this.upmid = upmId;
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

        public Builder setDisplayName(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setPictureUri(String pictureUri) {
            this.pictureUri = pictureUri;
            return this;
        }

        public Builder setProfileUrl(String profileUrl) {
            this.profileUrl = profileUrl;
            return this;
        }

        public Builder setVisibility(String visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder setFallbackName(String fallbackName) {
            this.fallbackName = fallbackName;
            return this;
        }

        public Builder setEmailExists(boolean emailExists) {
            this.emailExists = emailExists;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setFriend(boolean isFriend) {
            this.isFriend = isFriend;
            return this;
        }

        public Builder setPending(boolean isPending) {
            this.isPending = isPending;
            return this;
        }

        public Builder reset() {
            upmid = null;
            screenName = null;
            firstName = null;
            lastName = null;
            displayName = null;
            pictureUri = null;
            profileUrl = null;
            visibility = null;
            fallbackName = null;
            emailExists = false;
            status = null;
            isFriend = false;
            isPending = false;
            return this;
        }

        /**
         * Construct a {@link FallbackNameInvitation} object. The display name is the one
         * set on the builder, else FIRST LAST in caps, else the fallback name.
         */
        public FallbackNameInvitation build() {
            // Stays empty when every candidate is blank.
            String theDisplayName = "";
            // Order: the explicit display name, then FIRST LAST in caps when both parts are
            // non-blank, then the fallback name. With first "Tom", a blank last name and fallback
            // "tom_x", the result is "tom_x". Blankness is as TextBlanks.isBlank decides.
            if (!TextBlanks.isBlank(displayName)) {
                theDisplayName = displayName;
            } else if (!TextBlanks.isBlank(firstName) && !TextBlanks.isBlank(lastName)) {
                theDisplayName = String.format("%s %s",
                    firstName.toUpperCase(), lastName.toUpperCase());
            } else if (!TextBlanks.isBlank(fallbackName)) {
                theDisplayName = fallbackName;
            }

            return new FallbackNameInvitation(
                    upmid,
                    screenName,
                    firstName,
                    lastName,
                    theDisplayName,
                    pictureUri,
                    profileUrl,
                    visibility,
                    fallbackName,
                    emailExists,
                    status,
                    isFriend,
                    isPending);
        }
    }

    /**
     * The new value reaches FriendItem through the isPending slot, while this class's own emailExists
     * field is copied unchanged. The display name is copied as built, not recomputed.
     */
    @Override
    public FriendItem withPending(boolean isPending) {
        return new FallbackNameInvitation(upmid,
                screenName,
                firstName,
                lastName,
                displayName,
                pictureUri,
                profileUrl,
                visibility,
                fallbackName,
                this.emailExists,
                status,
                isFriend,
                isPending);
    }
}
