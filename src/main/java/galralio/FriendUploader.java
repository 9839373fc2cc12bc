package galralio;

import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;

import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.social.data.FriendsContract;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

/**
 * Uploads any locally dirty friends to the server.  Does not do any
 * pre-processing to assess the validity of the action (since the server must be
 * queried for the current status, most pre-processing is equally difficult to
 * do in either the client or server).
 */
public class FriendUploader {

    private static final String TAG = FriendUploader.class.getSimpleName();

    /**
     * This method will send any rows in the friends table marked dirty to the
     * server.  If successful, the dirty flag will be cleared.  If socket
     * errors or other errors occur, these are simply logged.
     *
     * @param context      Context required for database operations.
     * @param userId       authenticated userId for whom friends will be uploaded.
     * @param syncResult   Will be updated in the case of socket errors.
     */
    public static void uploadDirtyFriends(Context context,
            String userId, SyncResult syncResult)
            throws InterruptedException {

        // read out all dirty friends
        Cursor dirtyFriends = context.getContentResolver().query(
                FriendsContract.CONTENT_URI,
                new String[]{
                        "_id",
                        "upmid",
                        "friend_status"
                },
                "friend_dirty = ?",
                new String[]{"1"},
                null);
        // A null cursor returns without touching syncResult.
        if (dirtyFriends == null) {
            Logger.warn(TAG, "Friends cursor is null");
            return;
        } else if (dirtyFriends.getCount() == 0) {
            Logger.debug(TAG, "No dirty friends to send");
            dirtyFriends.close();
            return;
        }

        // send POST/DELETE for each friend based on their status
        // keep track of future of each request
        HashMap<Long, RequestFuture<Boolean>> requests = new HashMap<Long, RequestFuture<Boolean>>();
        // Every request is queued before any response is awaited, so uploads run concurrently. The
        // map key is the row _id, used later to clean exactly that row.
        while (dirtyFriends.moveToNext()) {
            try {
                RequestFuture<Boolean> friendStatusResponse = RequestFuture.newFuture();
                String upmid = dirtyFriends.getString(dirtyFriends.getColumnIndexOrThrow("upmid"));
                int dirtyStatus = dirtyFriends.getInt(dirtyFriends.getColumnIndexOrThrow("friend_status"));
                long id = dirtyFriends.getLong(dirtyFriends.getColumnIndexOrThrow("_id"));
                Logger.debug(TAG, "processing friend [" + id + ":" + upmid + "] with status " + dirtyStatus);
                // Status 0 sends an accept, 2 a delete and 4 (a dismissed invite) a reject. Any other
                // status throws, and the row stays dirty for the next sync.
                FormEncodedBooleanRequest request = buildFriendRequest(userId, dirtyStatus, upmid, friendStatusResponse);
                Logger.debug(TAG, "Sending friend request " + request.getUrl());
                VolleyProvider.getRequestQueue(context).add(request);
                requests.put(id, friendStatusResponse);
            } catch (JSONException e) {
                // A row whose request cannot be built is logged and left dirty. It is not counted
                // in syncResult.
                Logger.error(TAG, "JSONException while building request", e);
            } catch (UnsupportedOperationException e) {
                Logger.error(TAG, "Attempted to clean a dirty friend with an unsupported friendStatus", e);
            }
        }
        // The cursor is closed before waiting on the network, since only the ids are needed
        // afterwards.
        dirtyFriends.close();

        ContentValues friendDirtyValue = new ContentValues();
        friendDirtyValue.put("friend_dirty", false);
        for (Map.Entry<Long, RequestFuture<Boolean>> entry : requests.entrySet()) {
            try {
                Logger.debug(TAG, "Awaiting response for friend id " + entry.getKey());
                // This blocks until the request completes. Only a true response clears the dirty
                // flag, so false or null leaves the row to be sent again.
                Boolean respVal = entry.getValue().get();
                Logger.debug(TAG, "Response for friend id " + entry.getKey() + " is " + respVal);
                // if response val == true, clean the friend in the DB
                if (respVal!=null && respVal) {
                    context.getContentResolver().update(
                            FriendsContract.friendUri(entry.getKey()),
                            friendDirtyValue,
                            null,
                            null);
                }
            } catch (ExecutionException e) {
                Logger.error(TAG, "ExecutionException while waiting for accept friend response", e);
                // The row stays dirty, and the remaining responses are still awaited.
                syncResult.stats.numIoExceptions += 1;
            }
        }
    }

    private static FormEncodedBooleanRequest buildFriendRequest(String user, int dirtyStatus, String upmid, RequestFuture<Boolean> responseListener)
            throws JSONException {
        FormEncodedBooleanRequest request;
        switch (dirtyStatus) {
            case 0:
                request = ApiRequests.createFollowRequest(user, "YOUR_APP_ID", "api.vendor.example", FriendRequests.userIdBody(upmid), responseListener, responseListener);
                break;
            case 2:
                request = ApiRequests.createRemoveRequest(user, "YOUR_APP_ID", "api.vendor.example", FriendRequests.userIdBody(upmid), responseListener, responseListener);
                break;
            case 4:
                request = ApiRequests.createUnfollowRequest(user, "YOUR_APP_ID", "api.vendor.example", FriendRequests.userIdBody(upmid), responseListener, responseListener);
                break;
            default:
                throw new UnsupportedOperationException("Updating a dirty friend with status " + dirtyStatus + " is not supported");
        }
        return request;
    }
}
