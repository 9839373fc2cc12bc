/*
 * Fetches the user's friend-invite notifications in one blocking request and stores each one as a
 * notification row linked to a friend row. When the sender has no friend row yet, a placeholder
 * friend is inserted first from the notification's name and picture fields, giving the
 * notification a friend_id to point at. A request failure adds to numIoExceptions and a parse
 * failure to numParseExceptions on syncResult.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.social.data.FriendsContract;
import com.jalsalix.social.data.NotificationsContract;

import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendInviteSyncer {

    private static final String TAG = FriendInviteSyncer.class.getSimpleName();

    public static void syncFriendInvites(Context context, String userId, SyncResult syncResult)
        throws InterruptedException {

        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        // The future is passed as both listeners, so get() below returns the body or throws
        // ExecutionException.
        JsonObjectRequest request = ApiRequests.createIdRequest(userId, "YOUR_APP_ID", "api.vendor.example", future, future);
        VolleyProvider.getRequestQueue(context).add(request);
        Logger.debug(TAG, "Request friend invite notifications: "+request.getUrl());

        try {
            // Blocks until the response arrives; InterruptedException propagates to the caller.
            JSONObject response = future.get();
            List<FriendInviteNotification> notifications = NotificationsParser.parseNotifications(response);
            Logger.debug(TAG, "Number of notification objects "+notifications.size());
            int successfulInserts=0;
            ContentResolver contentResolver = context.getContentResolver();
            // One ContentValues is reused for both friend and notification inserts; clear() before
            // each fill keeps friend columns out of the notification row.
            ContentValues tempValues = new ContentValues();
            for (FriendInviteNotification notification : notifications) {
                // check if there is a friend matching the upmid of this notification
                int friendId = FriendsContract.lookupFriendIdByUpmid(contentResolver, notification.upmId);
                // -1 is the lookup result when no friend row has this upmid.
                if (friendId==-1) {
                    Logger.debug(TAG, "No friend for upmId "+notification.upmId);

                    // if not, add a friend with incomplete data
                    tempValues.clear();
                    tempValues.put("upmid", notification.upmId);
                    tempValues.put("screen_name", notification.screenName);
                    tempValues.put("first_name", notification.firstName);
                    tempValues.put("last_name", notification.lastName);
                    // Status 3 marks an invite-only placeholder; if the sender later appears in a
                    // friends page and that insert returns null, processFriendsPage's update by
                    // upmid writes friend_status 0 over it.
                    tempValues.put("friend_status", 3);
                    // set photo uri if defined
                    if (!TextUtils.isEmpty(notification.profilePictureUri)) {
                        tempValues.put("profile_picture_uri", notification.profilePictureUri);
                    }
                    Uri friendUri = contentResolver.insert(FriendsContract.CONTENT_URI, tempValues);
                    // A null URI means the placeholder insert failed; friendId stays -1 and the
                    // notification is skipped.
                    if (friendUri!=null) {
                        friendId = FriendsContract.getFriendId(friendUri);
                    }
                }
                // assuming friend exists, add notification
                if (friendId!=-1) {
                    tempValues.clear();
                    tempValues.put("friend_id", friendId);
                    tempValues.put("notification_uuid", notification.notificationUuid);
                    tempValues.put("notification_status", notification.notificationStatus);
                    tempValues.put("event_type", "FRIEND.INVITE");
                    tempValues.put("created_utc_millis", notification.createdUtcMillis);
                    Uri notificationUri = contentResolver.insert(NotificationsContract.NOTIFICATIONS_URI, tempValues);
                    if (notificationUri!=null) {
                        successfulInserts++;
                    }
                }
            }
            // With 5 notifications and one failed placeholder insert, and every other insert
            // succeeding, this logs "Inserted 4 notifications out of 5".
            Logger.debug(TAG, "Inserted "+successfulInserts+" notifications out of "+notifications.size());
        } catch (ExecutionException e) {
            Logger.error(TAG, "ExecutionException while fetching friend invite notifications", e);
            syncResult.stats.numIoExceptions += 1;
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException while fetching friend invite notifications", e);
            syncResult.stats.numParseExceptions += 1;
        }

    }
}
