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
    public final String externalNetwork;
    public final String extraTwo;
    public final String appUser;
    public final String visibility;
    public final String status;
    public final String externalUid;
    public final String ignored;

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
                              String externalNetwork,
                              String extraTwo,
                              String appUser,
                              String visibility,
                              String status,
                              String externalUid,
                              String ignored,
                              boolean isFriend,
                              boolean isPending) {
        // Type is always 0.
        super(upmid, 0, screenName, firstName, lastName, displayName, pictureUri, isFriend, isPending);
        this.fallbackName = fallbackName;
        this.externalNetwork = externalNetwork;
        this.extraTwo = extraTwo;
        this.appUser = appUser;
        this.visibility = visibility;
        this.status = status;
        this.externalUid = externalUid;
        this.ignored = ignored;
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
        private String externalNetwork;
        private String extraTwo;
        private String appUser;
        private String visibility;
        private String status;
        private String externalUid;
        private String ignored;
        private boolean mutual;
        /**
         * Passed to the constructor as its isPending argument, which fills FriendItem's pending flag.
         */
        private boolean sender;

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

        public Builder setExternalNetwork(String externalNetwork) {
            this.externalNetwork = externalNetwork;
            return this;
        }

        public Builder setAppUser(String appUser) {
            this.appUser = appUser;
            return this;
        }

        public Builder setVisibility(String visibility) {
            this.visibility = visibility;
            return this;
        }

        public Builder setStatus(String status) {
            this.status = status;
            return this;
        }

        public Builder setExternalUid(String externalUid) {
            this.externalUid = externalUid;
            return this;
        }

        public Builder setIgnored(String ignored) {
            this.ignored = ignored;
            return this;
        }

        public Builder setMutual(boolean mutual) {
            this.mutual = mutual;
            return this;
        }

        public Builder setSender(boolean sender) {
            this.sender = sender;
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
            externalNetwork = null;
            extraTwo = null;
            appUser = null;
            visibility = null;
            status = null;
            externalUid = null;
            ignored = null;
            mutual = false;
            sender = false;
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
                    externalNetwork,
                    extraTwo,
                    appUser,
                    visibility,
                    status,
                    externalUid,
                    ignored,
                    mutual,
                    sender);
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
                externalNetwork,
                extraTwo,
                appUser,
                visibility,
                status,
                externalUid,
                ignored,
                isFriend,
                isPending);
    }
}
