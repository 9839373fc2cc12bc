/*
 * Changes friend-request state in the local notifications and friends providers and then asks the
 * sync adapter to upload it. Accepting and dismissing go through updateNotificationStatus, which
 * finds the request's notification by upmid, marks it read and dirty, and then sets the friend
 * row's status. If the friend update fails, the notification change is reverted. Rejecting updates
 * the friend row by id without touching notifications. Each public method requests a sync only
 * when its local update succeeded, and returns whether it did.
 */
package com.jalsalix.fb.friends;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.FriendsContract;
import com.jalsalix.social.data.NotificationsContract;

import galralio.Logger;

public class FriendRequestHelper {

    private static final String tag = FriendRequestHelper.class.getSimpleName();


    /**
     * Sets friend_status 0 and requests a forced sync. Returns false without syncing when no
     * notification matches the upmid or either update fails.
     */
    public static boolean acceptFriendByUpmid(Context context, final String upmid) {

        boolean result = true;

        //mark the notification read and update friend db to the given status
        if ( FriendRequestHelper.updateNotificationStatus(context.getContentResolver(),
                upmid, 0)) {

            //request sync to upload changed friends db to service
            FriendRequestHelper.requestUploadSync(context, true);
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Status 4 also flags the notification as deleted; the sync that follows is not forced.
     */
    public static boolean dismissNotification(Context context, final String upmid) {
        boolean result = false;

        if (updateNotificationStatus(context.getContentResolver(),
                upmid, 4)) {

            //request sync to upload changed friends db to service
            FriendRequestHelper.requestUploadSync(context, false);

            result = true;
        }

        return result;
    }

    /**
     * Works on the friend row id with status 2, so no notification is read or changed.
     */
    public static boolean rejectFriend(Context context, final long friendId) {
        boolean result = false;

        if (updateFriendStatus(context.getContentResolver(), friendId,
                2)) {

            //request sync to upload changed friends db to service
            FriendRequestHelper.requestUploadSync(context, false);

            result = true;
        }

        return result;
    }


    /**
     * Example: status 4 sets notification_status 1, deleted true and dirty true on the
     * notification, then friend_status 4 on the friend row.
     */
    static boolean updateNotificationStatus (final ContentResolver resolver,
                                                     final String upmid, final int status) {

        String[] projection = {"notifications._id",
                "friend_id",
                "upmid"};

        boolean result;

        Cursor cursor = resolver.query(NotificationsContract.FRIEND_NOTIFICATIONS_URI,
                projection,
                "upmid = ?", new String[]{upmid},
                null);

        // A null cursor has nothing to close, and the method reports failure.
        if (cursor == null) {
            Logger.warn(tag, "Notification cursor is null");
            result = false;
        } else if (cursor.getCount() == 0) {
            Logger.warn(tag, "Notification cursor is empty");
            cursor.close();
            result = false;
        } else {

            //get the friendId and notificationId
            cursor.moveToFirst();
            long friendId = cursor.getLong(cursor.getColumnIndexOrThrow("friend_id"));
            long notificationId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
            cursor.close();


            //update notification db status to read
            ContentValues notificationUpdate = new ContentValues();
            notificationUpdate.put("notification_status", 1);
            if (status == 4) {
                notificationUpdate.put("deleted", true);
            }
            // The dirty flag marks the notification for upload by the sync.
            notificationUpdate.put("dirty", true);
            int rows = resolver.update(NotificationsContract.notificationUri(notificationId),
                    notificationUpdate,
                    null, null);
            if (rows == 0) {
                Logger.warn(tag, "Error updating notification db to read");
                result = false;
            } else {
                //if notification update success, then update friend db to the given status
                if (updateFriendStatus(resolver, friendId, status)) {
                    result = true;
                } else {
                    Logger.warn(tag, "Error updating friend db to status: " + status);

                    //failed to update friend database, so reset notification update
                    notificationUpdate.clear();
                    notificationUpdate.put("notification_status", 0);
                    if (status == 4) {
                        notificationUpdate.put("deleted", false);
                    }
                    notificationUpdate.put("dirty", false);
                    resolver.update(NotificationsContract.notificationUri(notificationId),
                            notificationUpdate,
                            null, null);
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * friend_dirty marks the row for upload. Returns true only when at least one row changed.
     */
    static boolean updateFriendStatus(final ContentResolver resolver, final long idToUpdate, final int status) {

        //update friend db status
        ContentValues friendUpdate = new ContentValues();
        friendUpdate.put("friend_status", status);
        friendUpdate.put("friend_dirty", true);
        int rows = resolver.update(FriendsContract.friendUri(idToUpdate),
                friendUpdate,
                null, null);
        if (rows > 0) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Forcing adds the manual and expedited extras. Every request carries upload=true and targets
     * the "com.jalsalix.social" authority on the account from ProfileStore.
     */
    private static void requestUploadSync(Context context, boolean force) {
        Bundle extras = new Bundle();
        if (force) {
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        }
        extras.putBoolean("upload", true);
        ContentResolver.requestSync(ProfileStore.getAccount(context),
                "com.jalsalix.social", extras);
    }


}
