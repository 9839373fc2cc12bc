/*
 * Pulls the signed-in user's friend list from the server in pages of 50 and writes each friend
 * into the friends provider, inserting new rows or updating existing ones by upmid.
 * downloadFriends drives the loop: requestFriendsPage queues a request and returns its future, and
 * processFriendsPage blocks on that future, stores the page and reports whether another page
 * should be fetched. The upmids gathered across all pages go to markMissingFriendsDeleted only
 * when the run added no I/O or parse errors to syncResult.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.DatabaseUtils;
import android.net.Uri;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;
import com.jalsalix.social.data.FriendsContract;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Support class for performing friend downloads during sync.  Page through
 * various friends pages to retrieve all friends of the authenticated user and
 * any friends in the local DB that were not returned as friends are marked
 * deleted if this class is able to complete the process unhindered.
 */
public class FriendDownloader {

    public static final String TAG = FriendDownloader.class.getSimpleName();

    /**
     * Retrieve the friends for the specified userId and update the local DB
     * as appropriate.  Note that this method may be BLOCKING.
     *
     * @param userId The user for whom friends will be downloaded.
     */
    public static void downloadFriends(
            Context context, String userId, SyncResult syncResult)
            throws InterruptedException {
        Logger.debug(TAG, "Starting to download friends");

        int offset = 0;
        List<String> friendUpmids = new ArrayList<String>();
        // Snapshot of the error counters taken before any page is read, because syncResult may
        // already hold counts from before this call; comparing against it after the loop isolates
        // failures from this download.
        long priorErrors = syncResult.stats.numIoExceptions +
                syncResult.stats.numParseExceptions;
        // The first page is queued before the loop, so each pass starts by waiting on a request
        // that is already in flight.
        RequestFuture<JSONObject> friendsRequest = requestFriendsPage(context, userId, offset);

        boolean morePages = false;
        // With 120 friends the pages hold 50, 50 and 20, so the third call returns false and the
        // loop ends; with exactly 100, a third request at offset 100 comes back empty and ends it.
        do {
            morePages = processFriendsPage(context, friendsRequest, syncResult, friendUpmids);
            if (morePages) {
                offset += 50;
                friendsRequest = requestFriendsPage(context, userId, offset);
            }
        } while (morePages);

        // A failed page stops paging early and leaves the upmid list partial, so marking with it
        // would flag friends that were simply never fetched.
        if (priorErrors == (syncResult.stats.numIoExceptions + syncResult.stats.numParseExceptions)) {
            // no errors have occured, so we can mark any friends not returned in download as deleted
            markMissingFriendsDeleted(context, friendUpmids);
        } else {
            Logger.info(TAG, "Skipped marking missing friends as deleted due to exceptions");
        }

        Logger.debug(TAG, "Done downloading friends");
    }

    private static RequestFuture<JSONObject> requestFriendsPage(Context context, String userId, int offset) {
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request =
                ApiRequests.createGoalRequest(offset, 50,
                        userId, "YOUR_APP_ID", "api.vendor.example",
                        future, future);
        Logger.debug(TAG, "Sending friend request for 50 friends starting at index " + offset);
        Logger.debug(TAG, "URI: " + request.getUrl());
        // The same future is passed as both success and error listener, so get() either returns
        // the body or throws ExecutionException wrapping the request error.
        VolleyProvider.getRequestQueue(context).add(request);

        return future;
    }

    private static boolean processFriendsPage(
            Context context, RequestFuture<JSONObject> future, SyncResult syncResult, List<String> friendUpmids)
            throws InterruptedException {
        try {
            ContentResolver contentResolver = context.getContentResolver();
            // Blocks until the page arrives; an InterruptedException leaves downloadFriends before
            // the marking step.
            JSONObject response = future.get();
            // A response carrying a "message" key is treated as an empty page, which ends paging.
            if (response.has("message")) {
                Logger.debug(TAG, "No friends found in this response");
            } else {
                ContentValues[] friends = SyncJsonParser.parseFriends(response);
                if (friends == null) {
                    Logger.debug(TAG, "No friends found");
                } else {
                    Logger.debug(TAG, "Found friends: " + friends.length);
                    for (ContentValues friend : friends) {
                        // The upmid is recorded before the write, so a friend whose insert and
                        // fallback update both fail still counts as returned and is not marked.
                        friendUpmids.add(friend.getAsString("upmid"));
                        Uri uri = contentResolver.insert(FriendsContract.CONTENT_URI, friend);
                        // A null insert result falls back to updating the row that already has
                        // this upmid.
                        if (uri == null) {
                            Logger.debug(TAG, "Friend " + friend.getAsString("screen_name") + " failed to insert");
                            int updated = contentResolver.update(
                                    FriendsContract.CONTENT_URI, friend, "upmid = ?",
                                    new String[]{friend.getAsString("upmid")});
                            if (updated<1) {
                                Logger.debug(TAG, "Failed to update friend "+friend.getAsString("screen_name"));
                            }
                        } else {
                            Logger.debug(TAG, "Inserted friend: " + friend.getAsString("screen_name"));
                        }
                    }
                    // A full page means more friends may follow at the next offset.
                    if (friends.length>=50) {
                        Logger.debug(TAG, "Friends length exceeds max friends per request.  Requesting more friends");
                        return true;
                    }
                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException while processing friends future", e);
            syncResult.stats.numParseExceptions += 1;
        } catch (ExecutionException e) {
            Logger.error(TAG, "ExecutionException while processing friends future", e);
            syncResult.stats.numIoExceptions += 1;
        }
        // Reached for a short page, an empty page or a caught exception; all of them stop paging.
        return false;
    }

    private static void markMissingFriendsDeleted(Context context, List<String> fetchedUpmids) {
        Logger.debug(TAG, "Marking missing friends as deleted");

        // first prepare update values
        ContentValues updateValues = new ContentValues();
        // Status 2 is the value FriendUploader treats as a delete.
        updateValues.put("friend_status", 2);

        // build up string for "UPMID NOT IN (upmid, upmid2...) AND FRIEND_STATUS = x
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("upmid")
                .append(" NOT IN (");
        for (int i = 0; i < fetchedUpmids.size(); i++) {
            if (i>0) {
                queryBuilder.append(", ");
            }
            // Each upmid is quoted and escaped into the SQL text itself, since the IN list is
            // built inline instead of bound as arguments.
            DatabaseUtils.appendEscapedSQLString(queryBuilder, fetchedUpmids.get(i));
        }
        // Only rows still at friend_status 0, the value parseFriends gives downloaded friends, are
        // changed; "IS NOT 1" also matches rows whose is_me is NULL.
        queryBuilder.append(") ")
                .append(" AND ").append("friend_status").append(" = ? ")
                .append(" AND ").append("is_me").append(" IS NOT 1");

        String[] queryArgs = new String[]{
            Integer.toString(0)
        };

        int deleted = context.getContentResolver().update(FriendsContract.CONTENT_URI, updateValues, queryBuilder.toString(), queryArgs);

        Logger.debug(TAG, "Friends marked as deleted: " + deleted);
    }
}
