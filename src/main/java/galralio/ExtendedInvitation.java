package galralio;

/**
 * Subclass of {@link FriendItem} which holds a "fallback name" used as a last resort
 * in display fields.
 */
public class ExtendedInvitation extends FriendItem {

    public static final String TAG = ExtendedInvitation.class.getSimpleName();

    /**
     * A fallback name for display purposes.
     */
    public final String fallbackName;

    /**
     * The extra fields are stored as given and play no part in the display name.
     */
    public final String extraOne;
    public final String extraTwo;
    public final String fullName;
    public final String extraThree;
    public final String extraFour;
    public final String extraFive;
    public final String extraSix;

    /**
     * @param upmid The user's UPMID
     * @param screenName The user's preferred name
     * @param firstName The user's first name
     * @param lastName The user's last name
     * @param displayName The name used for display
     * @param pictureUri A URI pointing to the user's avatar
     * @param fallbackName The last-resort name to use
     */
    public ExtendedInvitation(String upmid,
                              String screenName,
                              String firstName,
                              String lastName,
                              String displayName,
                              String pictureUri,
                              String fallbackName,
                              String extraOne,
                              String extraTwo,
                              String fullName,
                              String extraThree,
                              String extraFour,
                              String extraFive,
                              String extraSix,
                              boolean hidden,
                              boolean selected) {
        // Type is always 0.
        super(upmid, 0, screenName, firstName, lastName, displayName, pictureUri, hidden, selected);
        this.fallbackName = fallbackName;
        this.extraOne = extraOne;
        this.extraTwo = extraTwo;
        this.fullName = fullName;
        this.extraThree = extraThree;
        this.extraFour = extraFour;
        this.extraFive = extraFive;
        this.extraSix = extraSix;
    }

    /**
     * Field values persist across build() calls until reset(), which also clears displayName. The
     * setters carry the names that FriendsResponseParser.parseConnections calls: the proxied e-mail
     * is the fallback name, a mutual connection is a friend and a sent one is pending.
     */
    public static class Builder {
        private String upmid;
        private String screenName;
        private String firstName;
        private String lastName;
        private String displayName;
        private String pictureUri;
        private String fallbackName;
        private String extraOne;
        private String extraTwo;
        private String fullName;
        private String extraThree;
        private String extraFour;
        private String extraFive;
        private String extraSix;
        private boolean hidden;
        /**
         * Passed to the constructor as its selected argument, which fills FriendItem's flag.
         */
        private boolean flagged;

        public Builder setUpmId(String upmid) {
            this.upmid = upmid;
            return this;
        }

        public Builder setScreenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder setExternalFirstName(String firstName) {
            this.firstName = firstName;
            return this;
        }

        public Builder setExternalLastName(String lastName) {
            this.lastName = lastName;
            return this;
        }

        public Builder setExternalThumb(String pictureUri) {
            this.pictureUri = pictureUri;
            return this;
        }

        public Builder setProxiedEmail(String fallbackName) {
            this.fallbackName = fallbackName;
            return this;
        }

        public Builder setExternalNetwork(String extraOne) {
            this.extraOne = extraOne;
            return this;
        }

        public Builder setAppUser(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder setVisibility(String extraThree) {
            this.extraThree = extraThree;
            return this;
        }

        public Builder setStatus(String extraFour) {
            this.extraFour = extraFour;
            return this;
        }

        public Builder setExternalUid(String extraFive) {
            this.extraFive = extraFive;
            return this;
        }

        public Builder setIgnored(String extraSix) {
            this.extraSix = extraSix;
            return this;
        }

        public Builder setMutual(boolean hidden) {
            this.hidden = hidden;
            return this;
        }

        public Builder setSender(boolean flagged) {
            this.flagged = flagged;
            return this;
        }

        public Builder reset() {
            upmid = null;
            screenName = null;
            firstName = null;
            lastName = null;
            displayName = null;
            pictureUri = null;
            fallbackName = null;
            extraOne = null;
            extraTwo = null;
            fullName = null;
            extraThree = null;
            extraFour = null;
            extraFive = null;
            extraSix = null;
            hidden = false;
            flagged = false;
            return this;
        }

        /**
         * Construct an {@link ExtendedInvitation} object. The display name is FIRST LAST
         * in caps if both are set, else the fallback name.
         */
        public ExtendedInvitation build() {
            // Stays empty when displayName, both names and the fallback name are all null.
            String theDisplayName = "";
            // Only null counts as missing, unlike the blank checks in FallbackNameInvitation. An
            // empty first name with last name "Noss" gives " NOSS".
            if (displayName != null) {
                theDisplayName = displayName;
            } else if (firstName != null && lastName != null) {
                theDisplayName = String.format("%s %s",
                        firstName.toUpperCase(), lastName.toUpperCase());
            } else if (fallbackName != null) {
                theDisplayName = fallbackName;
            }

            return new ExtendedInvitation(
                    upmid,
                    screenName,
                    firstName,
                    lastName,
                    theDisplayName,
                    pictureUri,
                    fallbackName,
                    extraOne,
                    extraTwo,
                    fullName,
                    extraThree,
                    extraFour,
                    extraFive,
                    extraSix,
                    hidden,
                    flagged);
        }
    }

    /**
     * Returns a copy with every field kept and only FriendItem's flag replaced. The display name
     * is reused, not recomputed.
     */
    @Override
    public FriendItem withPending(boolean isPending) {
        return new ExtendedInvitation(
                upmid,
                screenName,
                firstName,
                lastName,
                displayName,
                pictureUri,
                fallbackName,
                extraOne,
                extraTwo,
                fullName,
                extraThree,
                extraFour,
                extraFive,
                extraSix,
                isFriend,
                isPending);
    }
}
