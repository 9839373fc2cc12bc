package galralio;

import android.content.AsyncQueryHandler;
import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Response;
import com.jalsalix.account.AccountTokens;
import com.jalsalix.fb.profile.ProfileData;
import com.jalsalix.social.data.FriendsContract;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to handle sending an invitation.
 */
public class InvitationSender {

    private static final String TAG = InvitationSender.class.getSimpleName();

    public interface Callback {
        void onInvitationInserted(FriendItem invitation);
        void onInvitationFailed();
    }

    /**
     * Package-private so InsertHandler and InvitationErrorListener can reach it. It may be null,
     * and every use checks for that.
     */
    Callback callback = null;

    /**
     * Listener for failed volley requests.
     */
    private final Response.ErrorListener errorListener = new InvitationErrorListener(this);

    /**
     * Context for use in invitation request
     */
    private final Context context;

    /**
     * Public constructor.
     * @param context Context for use in volley network requests and friends provider manipulations.
     * @param callback Callback to handle invitation insertion results.
     */
    public InvitationSender(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Public interface to start the invitation process with a ProfileData object.
     * @param profileFriend A ProfileData object representing the friend to invite.
     */
    public void sendInvitation(ProfileData profileFriend) {
        // reset() on a fresh builder changes nothing, so hidden, tags and flagged keep their
        // defaults. First and last name must be non-null, or build() throws.
        sendInvitationRequest(new TaggedInvitation.Builder()
                .reset()
                .setFirstName(profileFriend.firstName)
                .setLastName(profileFriend.lastName)
                .setScreenName(profileFriend.screenName)
                .setUpmid(profileFriend.upmid)
                .setType(1)
                .setPictureUri(profileFriend.avatarUrl)
                .build());
    }

    /**
     * Sends the invitation request to the server. On success the invitation is stored
     * in the friends provider.
     *
     * @param invitation A {@link FriendItem} object representing the invitation for this user.
     */
    public void sendInvitationRequest(FriendItem invitation) {
        String at = AccountTokens.peekAuthToken(context);
        // Without a non-empty UPMID and a non-empty auth token, nothing is sent and the callback
        // is not told.
        if (!TextUtils.isEmpty(invitation.upmid) && !TextUtils.isEmpty(at)) {
            JSONObject invite_body = null;
            ApiRequest invite_request = null;
            try {
                invite_body = FriendRequests.userIdBody(invitation.upmid);
                invite_request = FriendRequests.sendInvitationRequest(at, "YOUR_APP_ID",
                        "api.fitness.example");
            } catch (JSONException e) {
                // A JSON failure leaves the body or the request null, so nothing is queued and the
                // callback is not notified.
                Logger.error(TAG, e.toString());
            }

            if (invite_body != null && invite_request != null) {
                PriorityJsonRequest request = RequestFactory.createJsonRequest(invite_request, invite_body,
                        new ResponseListener(invitation), errorListener);
                VolleyProvider.getRequestQueue(context).add(request);
            }
        } else {
            // This is bad, yo!
            Logger.error(TAG, "Auth token is null. Can't make invitation request");
        }
    }

    /**
     * Inserts the invited friend into the friends provider.
     *
     * @param invitation A {@link FriendItem} object representing the invitation for this user.
     */
    private void insertInvitation(FriendItem invitation) {
        // A null invitation inserts nothing and reports nothing.
        if (invitation != null) {
            AsyncQueryHandler handler = new InsertHandler(this, context.getContentResolver(),
                    invitation);
            ContentValues vals = new ContentValues();
            vals.put("upmid", invitation.upmid);
            vals.put("screen_name", invitation.screenName);
            vals.put("first_name", invitation.firstName);
            vals.put("last_name", invitation.lastName);
            // A picture URI that fails validation is left out rather than stored.
            if (ImageUrlValidator.isValidImageUrl(invitation.pictureUri)) {
                vals.put("profile_picture_uri", invitation.pictureUri);
            }
            vals.put("friend_status", 1);
            // Token -1 and a null cookie are unused, because InsertHandler holds the invitation
            // itself.
            handler.startInsert(-1, null, FriendsContract.CONTENT_URI, vals);
        }
    }

    /**
     * An inner class, so onResponse can call insertInvitation on the enclosing sender.
     */
    private class ResponseListener implements Response.Listener<JSONObject> {
        private FriendItem invitation;

        public ResponseListener(FriendItem invitation) {
            this.invitation = invitation;
        }

        @Override
        public void onResponse(JSONObject response) {
            // A completed request whose header is not successful still counts as a failure.
            if (FriendsResponseParser.isSuccessfulHeader(response)) {
                insertInvitation(invitation);
            } else {
                reportError("Unable to parse server response");
            }
        }
    }

    /**
     * Reached from both network errors and unsuccessful responses. It logs the message, then
     * notifies the callback if one is set.
     */
    void reportError(String errorMessage) {
        // This is bad, yo!
        Logger.error(TAG, errorMessage);
        if (callback != null) {
            callback.onInvitationFailed();
        }
    }
}
