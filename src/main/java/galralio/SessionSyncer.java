/*
 * Uploads locally changed and deleted sessions to the server and writes the results back to the
 * local activities table. uploadSessionChanges reads devices and dirty, non-deleted sessions, has
 * SessionPayloadBuilder and SessionJsonWriter turn them into JSON, queues one Volley request per
 * session and then blocks on each future in turn before updating that row. uploadDeletedSessions
 * does the same for dirty rows marked deleted that carry a server ID. A row stops being dirty when
 * its response is handled, or on an HTTP 500 for a changed session. Other failures leave it dirty
 * for a later sync and are counted in the SyncResult stats.
 */
package galralio;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.ServerError;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalsalix.fuel.data.ActivityContract;
import com.jalsalix.fuel.data.DeviceTable;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for uploading changed and deleted sessions from the local database to the server
 */
public class SessionSyncer {

    public static final String TAG = SessionSyncer.class.getSimpleName();

    /**
     * Projection for the session query. SessionPayloadBuilder looks most of these up with
     * getColumnIndexOrThrow, so dropping one makes it throw IllegalArgumentException, which is
     * then counted below as a parse error.
     */
    private static String[] SESSION_COLUMNS = {
            "_id",
            "device_id",
            "msp_uuid",
            "band_uuid",
            "type",
            "calibrated",
            "deleted",
            "gmt_timestamp",
            "timezone_offset",
            "dst_offset",
            "fuel",
            "calories",
            "steps",
            "distance",
            "fuel_rate",
            "session_type_tag",
            "duration",
            "dirty",
            "session_intensity",
            "original_fuel",
    };

    /**
     * Must not run on the main thread: it waits on each request future, and an interrupt while
     * waiting propagates out of this method as InterruptedException.
     */
    public static void uploadSessionChanges(Context context, String accessToken, SyncResult syncResult) throws InterruptedException {

        Logger.info(TAG, "Starting to upload session changes");

        final ContentResolver resolver = context.getContentResolver();
        // Device rows supply the summary attached to each payload; SessionPayloadBuilder moves
        // this cursor to its first row itself.
        final Cursor deviceCursor = resolver.query(DeviceTable.devicesUri,
                new String[]{"_id", "last_sample_offset",
                        "uuid", "model",
                        "type", "serial_number"},
                null, null, null);

        if (deviceCursor == null) {
            Logger.warn(TAG, "Received null cursor when querying for devices");
        } else {
            try {

                // Returning here still closes the device cursor through the outer finally.
                if (deviceCursor.getCount() == 0) {
                    Logger.info(TAG, "No devices found, aborting session upload");
                    return;
                }

                // Type 1 is the value ActivityParser gives SESSION activities; selection arguments
                // are strings, so the flags are compared as "0" and "1".
                Cursor activityCursor = resolver.query(
                        ActivityContract.ACTIVITIES_URI,
                        SESSION_COLUMNS,
                        "type = ? AND deleted = ? AND dirty = ?",
                        new String[]{Integer.toString(1), "0", "1"},
                        null);

                if (activityCursor == null) {
                    Logger.warn(TAG, "Received null cursor when querying for dirty, non-deleted sessions");
                    return;
                }

                try {
                    HashMap<Long, SessionPayload> sessionPayloads = SessionPayloadBuilder.buildSessions(activityCursor, deviceCursor);
                    Logger.info(TAG, "Assembled payloads: " + sessionPayloads.size());

                    // Every request is queued before any response is awaited, so the uploads run
                    // concurrently and only the waiting below is sequential.
                    HashMap<Long, RequestFuture<JSONObject>> requests = requestSessionUploads(context, accessToken, sessionPayloads, syncResult);

                    // iterate through requests and collect the responses
                    for (Map.Entry<Long, RequestFuture<JSONObject>> entry : requests.entrySet()) {
                        long sessionId = entry.getKey();
                        try {
                            // get() blocks until Volley delivers a response or an error; an error
                            // arrives wrapped in an ExecutionException.
                            JSONObject jsonObject = entry.getValue().get();
                            applySessionResponse(context, syncResult, entry.getKey(), jsonObject);
                        } catch (ExecutionException e) {
                            if (e.getCause() instanceof ServerError) {
                                NetworkResponse networkResponse = ((ServerError) e.getCause()).networkResponse;
                                int statusCode = networkResponse.statusCode;
                                // Clearing dirty on a 500 keeps the session from being sent again
                                // on every sync; with any other status it stays dirty, so the
                                // query above picks it up next time.
                                if (statusCode == 500) {
                                    // On HTTP 500 the session is marked as no longer dirty
                                    Logger.warn(TAG, "HTTP 500 error when trying to update a session setting dirty to false for id = " + sessionId);
                                    final ContentValues values = new ContentValues();
                                    values.put("dirty", false);
                                    context.getContentResolver().update(ActivityContract.getActivityUri(sessionId), values, null, null);
                                } else {
                                    Logger.error(TAG, "ExecutionException while processing dirty, non-deleted session updates status code " + networkResponse.statusCode, e);
                                }
                            }
                            // Counted for every failed request, the 500 case included.
                            syncResult.stats.numIoExceptions++;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    // A missing column in the session cursor surfaces here through
                    // getColumnIndexOrThrow; when it is thrown while payloads are being built, the
                    // run ends before any request is queued.
                    Logger.error(TAG, "Bad session or device data, sessions not uploaded", e);
                    syncResult.stats.numParseExceptions++;
                } finally {
                    activityCursor.close();
                }

                Logger.info(TAG, "Finished uploading session changes");

            } finally {
                deviceCursor.close();
            }
        }
    }

    /**
     * Builds an upload request for every session and queues it with Volley.
     * Sessions whose JSON already has an id are sent as updates, the others as new sessions.
     * @param context used for the Volley RequestQueue
     * @param accessToken access token for the requests
     * @param sessions the sessions to be uploaded, keyed by local session ID
     * @param syncResult the result of the running sync
     * @return the pending response futures, keyed by local session ID
     */
    private static HashMap<Long, RequestFuture<JSONObject>> requestSessionUploads(Context context, String accessToken, HashMap<Long, SessionPayload> sessions,
                                                                               SyncResult syncResult) {

        // Keyed by local row ID, so each response can be written back to the row it came from.
        HashMap<Long, RequestFuture<JSONObject>> responseMap = new HashMap<>();

        try {
            // A JSONException from toJson ends the whole loop: sessions not yet reached are not
            // sent this run, while requests already queued are still returned and awaited.
            for (Map.Entry<Long, SessionPayload> entry : sessions.entrySet()) {
                JSONObject payload = SessionJsonWriter.toJson(entry.getValue());
                RequestFuture<JSONObject> future = RequestFuture.newFuture();

                JsonObjectRequest request;
                // The id key is present only when the session already has a server ID (msp_uuid),
                // so known sessions are updated with PUT and the rest are created.
                if (payload.has("id")) {
                    request = SyncRequestFactory.createPutJsonRequest(accessToken, "YOUR_APP_ID", "api.fitness.example",
                            payload, future, future);
                } else {
                    request = SyncRequestFactory.createJsonRequest(accessToken, "YOUR_APP_ID", "api.fitness.example",
                            payload, future, future);
                }

                // The same future serves as success and error listener, so it completes either
                // way.
                responseMap.put(entry.getKey(), future);

                Logger.info(TAG, "Session request: " + request.getUrl());
                VolleyProvider.getRequestQueue(context).add(request);
            }

        } catch (JSONException e) {
            Logger.error(TAG, "JSONException while processing dirty, non-deleted session responses", e);
            syncResult.stats.numParseExceptions++;
        }

        return responseMap;
    }

    private static void applySessionResponse(Context context, SyncResult syncResult, long localId, JSONObject createdSessionJson) {
        try {
            ContentValues localUpdate = new ContentValues();

            JSONArray activitiesArray = createdSessionJson.getJSONArray("activities");

            // An empty activities array means the server returned no session for the upload, so
            // the row is flagged deleted. With dirty also cleared, neither upload query selects it
            // again.
            if (activitiesArray.length() == 0) {

                // If no activities result, then flag deleted and clean
                localUpdate.put("deleted", 1);

            } else {

                // Only the first returned activity is used. Storing its ID makes the next upload
                // of this session a PUT, because SessionJsonWriter then adds the id key.
                String mspUuid = activitiesArray.getJSONObject(0).getString("activityId");
                localUpdate.put("msp_uuid", mspUuid);

                Logger.info(TAG, "Cleaning session: " + mspUuid);

            }

            localUpdate.put("dirty", 0); // no longer dirty

            // update values
            context.getContentResolver().update(
                    ActivityContract.getActivityUri(localId),
                    localUpdate,
                    null,
                    null);

        } catch (JSONException e) { // If it throws here the session stays dirty locally
            syncResult.stats.numParseExceptions++;
            Logger.error(TAG, "JSONException while extracting MSP_UUID from create/update session response", e);
        }
    }

    /**
     * Like uploadSessionChanges, this blocks on each request future, here for rows with both
     * deleted and dirty set.
     */
    public static void uploadDeletedSessions(Context context, String accessToken, SyncResult syncResult) throws InterruptedException {

        Logger.info(TAG, "Starting to upload deleted sessions");

        Cursor dirtyDeletedActivities = context.getContentResolver().query(
                ActivityContract.ACTIVITIES_URI,
                new String[]{
                        "_id",
                        "msp_uuid",
                },
                "type = ? AND deleted = ? AND dirty = ?",
                new String[]{Integer.toString(1), "1", "1"},
                null

        );

        if (dirtyDeletedActivities == null) {
            Logger.warn(TAG, "Received null cursor when querying for dirty, deleted sessions");
        } else {

            HashMap<Long, RequestFuture<JSONObject>> hashMap = new HashMap<>();

            try {
                while (dirtyDeletedActivities.moveToNext()) {

                    RequestFuture<JSONObject> future = RequestFuture.newFuture();

                    long localActivityId = dirtyDeletedActivities.getLong(dirtyDeletedActivities.getColumnIndex("_id"));
                    String mspUuid = dirtyDeletedActivities.getString(dirtyDeletedActivities.getColumnIndex("msp_uuid"));

                    // Rows without a server ID are never sent and get no future, so they stay
                    // dirty and are skipped again on each sync.
                    if (!TextUtils.isEmpty(mspUuid)) {
                        JsonObjectRequest request = SyncRequestFactory.createParamRequest(accessToken, "YOUR_APP_ID", "api.fitness.example", mspUuid, future, future);

                        Logger.info(TAG, "Requesting delete of session: " + mspUuid);
                        VolleyProvider.getRequestQueue(context).add(request);

                        hashMap.put(localActivityId, future);
                    }
                }
            } finally {
                // The cursor is closed before waiting on responses; afterwards only the local IDs
                // in the map are needed.
                dirtyDeletedActivities.close();
            }

            processDeletedResponses(context, hashMap, syncResult);

            Logger.info(TAG, "Finished uploading deleted sessions");
        }
    }

    private static void processDeletedResponses(Context context, HashMap<Long, RequestFuture<JSONObject>> hashMap, SyncResult syncResult) throws InterruptedException {
        // One ContentValues is shared by every update, because a successful delete only clears
        // dirty; the row keeps deleted = 1.
        ContentValues localUpdate = new ContentValues();
        localUpdate.put("dirty", false);

        for (Map.Entry<Long, RequestFuture<JSONObject>> entry : hashMap.entrySet()) {
            try {
                JSONObject jsonObject = entry.getValue().get();
                Logger.info(TAG, "Deleted session response: " + jsonObject.toString());

                // success is read as a string. With org.json a boolean true becomes "true", which
                // parseBoolean accepts without regard to case. Any other value leaves the row
                // dirty, so the delete is sent again next sync. A missing key also leaves it
                // dirty, by way of a JSONException.
                if (Boolean.parseBoolean(jsonObject.getString("success"))) {
                    context.getContentResolver().update(
                            ActivityContract.getActivityUri(entry.getKey()),
                            localUpdate,
                            null,
                            null);
                }

            } catch (ExecutionException e) {
                // A failed request is counted and the loop goes on to the remaining ones.
                syncResult.stats.numIoExceptions++;
                Logger.error(TAG, "ExecutionException while processing dirty, deleted session responses", e);
            } catch (JSONException e) {
                syncResult.stats.numParseExceptions++;
                Logger.error(TAG, "JSONException while processing dirty, deleted session responses", e);
            }
        }
    }
}
