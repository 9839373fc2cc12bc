package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.social.data.NotificationsContract;

import java.util.ArrayList;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support class for uploading any modified notifications to the MSP.
 */
public class NotificationUploader {

    public static final String TAG = NotificationUploader.class.getSimpleName();

    /**
     * Send all dirty notifications to the server based on the value of the
     * notificationStatus argument.  All notifications will be sent with the same
     * action.
     *
     * @param userId             The userId for whom notifications are being uploaded.
     * @param notificationStatus A notification status indicating how the
     *                           notification should be updated.
     */
    public static void uploadDirtyNotifications(
            final Context context,
            String userId,
            SyncResult syncResult,
            int notificationStatus)
            throws InterruptedException {

        // Unsupported statuses yield a null cursor here. This method therefore returns before
        // statusToAction can throw for them.
        Cursor dirtyReadNotifications = queryDirtyNotifications(context, notificationStatus);
        if (dirtyReadNotifications == null) {
            Logger.warn(TAG, "Received null cursor when querying for dirty notifications");
            return;
        } else if (dirtyReadNotifications.getCount() == 0) {
            Logger.debug(TAG, "No dirty notifications needing MSP upload");
            dirtyReadNotifications.close();
            return;
        }

        // All uuids are collected so the server is updated with a single request for the whole
        // batch.
        ArrayList<String> notificationUuids = new ArrayList<String>();
        while (dirtyReadNotifications.moveToNext()) {
            notificationUuids.add(dirtyReadNotifications.getString(
                    dirtyReadNotifications.getColumnIndexOrThrow(
                            "notification_uuid")));
        }

        // cursor no longer needed
        dirtyReadNotifications.close();

        sendNotificationUpdate(
                context,
                userId,
                syncResult,
                notificationUuids,
                notificationStatus);
    }

    /**
     * Query for all dirty notifications.
     *
     * @param context            Used to get ContentResolver
     * @param notificationStatus The status for which notifications are being queried.
     * @return Cursor containing the dirty notifications, or null for an unsupported
     * status.  This cursor must be closed when done.
     */
    private static Cursor queryDirtyNotifications(Context context, int notificationStatus) {
        Cursor dirtyReadNotifications = null;
        // Status 0 selects dirty, non-deleted rows whose notification_status is 1 and sends them
        // as "read". Status 1 selects every dirty, deleted row regardless of
        // notification_status and sends them as "deleted".
        switch (notificationStatus) {
            case 0:
                dirtyReadNotifications = context.getContentResolver().query(
                        NotificationsContract.NOTIFICATIONS_URI,
                        new String[]{
                                "notification_uuid"},
                        "notification_status = ? AND "
                                + "dirty = ? AND "
                                + "deleted = ?",
                        new String[]{
                                Integer.toString(1),
                                "1",
                                "0"
                        },
                        null);
                break;
            case 1:
                dirtyReadNotifications = context.getContentResolver().query(
                        NotificationsContract.NOTIFICATIONS_URI,
                        new String[]{
                                "notification_uuid"},
                        "dirty = ? AND "
                                + "deleted = ?",
                        new String[]{
                                "1",
                                "1"
                        },
                        null);
                break;
            // Any other status returns null.
            default:
                break;
        }
        return dirtyReadNotifications;
    }

    /**
     * Update the server about all notifications uuids specified using the
     * specified action.
     *
     * @param userId            The userId for whom notifications are being uploaded.
     * @param notificationUuids A list of ALL notification UUIDs that should be
     *                          marked as read on the server.
     */
    private static void sendNotificationUpdate(
            Context context,
            String userId,
            SyncResult syncResult,
            ArrayList<String> notificationUuids,
            int notificationState)
            throws InterruptedException {
        try {
            RequestFuture<JSONObject> markReadResponse = RequestFuture.newFuture();
            JsonObjectRequest markReadRequest =
                    ApiRequests.createPostRequest(
                            userId,
                            "YOUR_APP_ID",
                            "api.vendor.example",
                            statusToAction(notificationState),
                            FriendRequests.notificationIdsBody(notificationUuids),
                            markReadResponse,
                            markReadResponse);
            VolleyProvider.getRequestQueue(context).add(markReadRequest);

            // This blocks until the single batch request completes.
            JSONObject body = markReadResponse.get();
            String result = body.optString("result");
            // A missing or empty "result" is logged but not counted in syncResult, and every row
            // stays dirty.
            if (TextUtils.isEmpty(result)) {
                Logger.error(TAG, "Problem occurred updating notifications to read",
                        new JSONException("Response body: " + body));
            } else if (result.equalsIgnoreCase(notificationUuids.size() + " updated")) {
                Logger.debug(TAG, "Cleaning " + notificationUuids.size() + " notifications");
                // notifications all updated, clean them
                markNotificationsClean(context.getContentResolver(), notificationUuids);
            } else {
                Logger.error(TAG, "Not all notifications got updated",
                        new Exception("Attempted " + notificationUuids.size() + " but got: " + result));
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException while uploading dirty, read notifications", e);
            syncResult.stats.numParseExceptions += 1;
        } catch (ExecutionException e) {
            Logger.error(TAG, "ExecutionException while uploading dirty, read notifications", e);
            syncResult.stats.numIoExceptions += 1;
        }
    }

    /**
     * Any status other than 0 or 1 throws UnsupportedOperationException, which
     * sendNotificationUpdate does not catch.
     */
    private static String statusToAction(int status) {
        String action;
        switch (status) {
            case 0:
                action = "read";
                break;
            case 1:
                action = "deleted";
                break;
            default:
                throw new UnsupportedOperationException("NotificationUploader does not support changing status of notifications to status: "+status);
        }
        return action;
    }

    private static void markNotificationsClean(
            ContentResolver contentResolver,
            ArrayList<String> notificationUuids) {
        ContentValues cleanValues = new ContentValues();
        // Only the dirty flag is cleared. notification_status keeps its local value.
        cleanValues.put("dirty", false);

        // Each uuid gets its own update. A uuid that matches no row is passed over without notice.
        for (String uuid : notificationUuids) {
            contentResolver.update(
                    NotificationsContract.NOTIFICATIONS_URI,
                    cleanValues,
                    "notification_uuid = ?",
                    new String[]{uuid});
        }
    }
}
