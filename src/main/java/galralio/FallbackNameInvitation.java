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

    public final String tagValue;
    public final String extraTag;
    public final String extraInfo;

    /**
     * Separate from the flag held by FriendItem, which the constructor fills from its selected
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
                                  String tagValue,
                                  String extraTag,
                                  String fallbackName,
                                  boolean emailExists,
                                  String extraInfo,
                                  boolean hidden,
                                  boolean selected) {
        // Type is always 0. It is selected, not emailExists, that goes to FriendItem's last argument.
        super(upmid, 0, screenName, firstName, lastName, displayName, pictureUri, hidden, selected);
        this.fallbackName = fallbackName;
        this.emailExists = emailExists;
        this.tagValue = tagValue;
        this.extraTag = extraTag;
        this.extraInfo = extraInfo;
    }

    /**
     * Field values persist across build() calls until reset(). The setters carry the names that
     * FriendsResponseParser.parseSuggestions calls: the e-mail address is kept as the fallback name,
     * the server's screen name as screenName, the contact's name as the display name, and the
     * profile URL and visibility as tagValue and extraTag.
     */
    public static class Builder {
        private String upmid;
        private String screenName;
        private String firstName;
        private String lastName;
        private String displayName;
        private String pictureUri;
        private String tagValue;
        private String extraTag;
        private String fallbackName;
        private boolean emailExists;
        private String extraInfo;
        private boolean hidden;
        private boolean selected;

        public Builder setUpmid(String upmId) {
            this.upmid = upmId;
            return this;
        }

        public Builder setFallbackName(String screenName) {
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

        public Builder setTagValue(String displayName) {
            this.displayName = displayName;
            return this;
        }

        public Builder setPictureUri(String pictureUri) {
            this.pictureUri = pictureUri;
            return this;
        }

        public Builder setExtraTag(String tagValue) {
            this.tagValue = tagValue;
            return this;
        }

        public Builder setExtraTag2(String extraTag) {
            this.extraTag = extraTag;
            return this;
        }

        public Builder setScreenName(String fallbackName) {
            this.fallbackName = fallbackName;
            return this;
        }

        public Builder setEmailExists(boolean emailExists) {
            this.emailExists = emailExists;
            return this;
        }

        public Builder setExtraInfo(String extraInfo) {
            this.extraInfo = extraInfo;
            return this;
        }

        public Builder setHidden(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setCalibrated(boolean selected) {
            this.selected = selected;
            return this;
        }

        public Builder reset() {
            upmid = null;
            screenName = null;
            firstName = null;
            lastName = null;
            displayName = null;
            pictureUri = null;
            tagValue = null;
            extraTag = null;
            fallbackName = null;
            emailExists = false;
            extraInfo = null;
            hidden = false;
            selected = false;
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
                    tagValue,
                    extraTag,
                    fallbackName,
                    emailExists,
                    extraInfo,
                    hidden,
                    selected);
        }
    }

    /**
     * The new value reaches FriendItem through the selected slot, while this class's own emailExists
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
                tagValue,
                extraTag,
                fallbackName,
                this.emailExists,
                extraInfo,
                isFriend,
                isPending);
    }
}
