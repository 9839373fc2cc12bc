/*
 * Immutable friend item for a person profile, adding profile URL, visibility, viewer and owner
 * flags, how-known text and relationship status to the fields stored by FriendItem. Instances come
 * from the nested Builder, which FriendsResponseParser fills per JSON entry, or from withPending,
 * which copies an existing profile with one flag changed.
 */
package galralio;

public class PersonProfile extends FriendItem {

    public static final String TAG = PersonProfile.class.getSimpleName();

    /**
     * profileUrl, visibility and howKnow come from optString in the parser, so a missing JSON
     * value arrives as an empty string, not null.
     */
    public final String profileUrl;
    public final String visibility;
    public final boolean isViewer;
    public final boolean isOwner;
    public final String howKnow;
    /**
     * Raw relationship status text; the parser derives isPending from it.
     */
    public final String status;

    public PersonProfile(String id,
                  String screenName,
                  String firstName,
                  String lastName,
                  String displayName,
                  String imageUrl,
                  String profileUrl,
                  String visibility,
                  boolean isViewer,
                  boolean isOwner,
                  String howKnow,
                  String status,
                  boolean isFriend,
                  boolean isPending) {
        // Shared fields go to FriendItem; the second argument is 0 for every profile.
        super(id, 0, screenName, firstName, lastName, displayName, imageUrl, isFriend, isPending);
        this.profileUrl = profileUrl;
        this.visibility = visibility;
        this.isViewer = isViewer;
        this.isOwner = isOwner;
        this.howKnow = howKnow;
        this.status = status;
    }

    /**
     * Returns a new profile with every field copied from this one except isPending, leaving this
     * instance unchanged.
     */
    @Override
    public FriendItem withPending(boolean isPending) {
        return new PersonProfile(upmid, screenName, firstName, lastName, displayName, pictureUri, profileUrl, visibility, isViewer, isOwner, howKnow, status, isFriend, isPending);
    }

    /**
     * Mutable builder whose setters store one value each and return this for chaining; reset()
     * clears it for reuse.
     */
    public static class Builder {
        private String id;
        private String screenName;
        private String firstName;
        private String lastName;
        private String displayName;
        private String imageUrl;
        private String profileUrl;
        private String visibility;
        private boolean isViewer;
        private boolean isOwner;
        private String howKnow;
        private String status;
        private boolean isFriend;
        private boolean isPending;


        public Builder setId(String id) {
            this.id = id;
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

        public Builder setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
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

        public Builder setViewer(boolean isViewer) {
            this.isViewer = isViewer;
            return this;
        }

        public Builder setOwner(boolean isOwner) {
            this.isOwner = isOwner;
            return this;
        }

        public Builder setHowKnow(String howKnow) {
            this.howKnow = howKnow;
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

        /**
         * Returns every field to null or false so a reused builder starts empty; the parsers call
         * it right after construction.
         */
        public Builder reset() {
            id = null;
            screenName = null;
            firstName = null;
            lastName = null;
            displayName = null;
            imageUrl = null;
            profileUrl = null;
            visibility = null;
            isViewer = false;
            isOwner = false;
            howKnow = null;
            status = null;
            isFriend = false;
            isPending = false;
            return this;
        }

        /**
         * The display name is formatted here from the first and last names in upper case using the
         * default locale, so "Ann" and "Lee" give "ANN LEE"; a null first or last name throws
         * NullPointerException.
         */
        public PersonProfile build() {
            return new PersonProfile(id,
                    screenName,
                    firstName,
                    lastName,
                    String.format("%s %s", firstName.toUpperCase(), lastName.toUpperCase()),
                    imageUrl,
                    profileUrl,
                    visibility,
                    isViewer,
                    isOwner,
                    howKnow,
                    status,
                    isFriend,
                    isPending);
        }
    }
}
