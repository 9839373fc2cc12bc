/*
 * Uploads locally stored, unsynced device samples to MSP. It reads the synced devices and builds
 * payloads for each device from its unsynced samples. Each payload is sent in order as a blocking
 * Volley request, with MSP's processing status polled with backoff before every upload and once
 * after all of them. Only when every upload succeeds are pending samples marked as queued; errors
 * are tallied in the SyncResult stats. InterruptedException from the waits passes to the caller.
 */
package galralio;

import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.SystemClock;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.JsonObjectRequest;
import com.jalsalix.fuel.data.DeviceSampleTable;
import com.jalsalix.fuel.data.DeviceTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceSampleUploader {
    public static final String TAG = DeviceSampleUploader.class.getSimpleName();

    public static boolean uploadDeviceSamples(Context context,
                                              String mAccessToken,
                                              SyncResult syncResult) throws InterruptedException {
        long start = SystemClock.elapsedRealtime();
        boolean syncSuccessful = false;
        Logger.debug(TAG, "Starting DeviceSampleUpload sync");
        Cursor devices = DeviceTable.querySyncedDevices(context);
        if(devices == null){
            Logger.warn(TAG, "Null cursor when searching for devices");
            return false;
        }
        // The try/finally closes the devices cursor on every path, including the early returns.
        try {
            if(devices.getCount() == 0){
                Logger.debug(TAG, "No devices with successful syncs found when trying to upload device samples");
                return false;
            }

            List<SyncPayload> payloads = new ArrayList<>();

            // Samples are queried per device, but the full devices cursor is passed to the
            // builder, which looks up the metadata for whatever device IDs the sample rows hold.
            for(int id: getDeviceIds(devices)) {
                Cursor deviceSamples = DeviceSampleTable.queryUnsyncedSamples(context, id);
                if(deviceSamples == null){
                    Logger.warn(TAG, "Null cursor when searching for device samples for device ID: " +
                            id);
                    continue;
                }
                try {
                    if(deviceSamples.getCount() == 0){
                        Logger.debug(TAG, "No device samples found for device ID: " + id);
                        continue;
                    }
                    Logger.debug(TAG, "# of DeviceSamples: " + deviceSamples.getCount());

                    // An IllegalArgumentException from an out-of-range offset or a missing column
                    // drops only this device's payloads; other devices are still processed.
                    payloads.addAll(DeviceSamplePayloadBuilder.buildPayloads(
                            deviceSamples, devices));
                } catch (IllegalArgumentException e) {
                    Logger.error(TAG, "Bad device or sample data for device ID: " + id, e);
                    syncResult.stats.numParseExceptions++;
                } finally {
                    // Closed in finally, so it is released on continue and on exceptions too.
                    deviceSamples.close();
                }
            }

            if(payloads.isEmpty()) {
                Logger.debug(TAG, "No payloads assembled from deviceSamples cursor");
            } else {
                syncSuccessful = uploadPayloads(
                        context, mAccessToken, syncResult, payloads);
                if(syncSuccessful) {
                    Logger.debug(TAG, "Successful sync!");
                    //Only mark once the data has been uploaded without issue.
                    DeviceSampleTable.markPendingSamplesQueued (context);
                    // Returning here skips the elapsed-time log below.
                    return true;
                } else {
                    Logger.debug(TAG, "Failed sync!");
                }

            }

        } finally {
            devices.close();
        }
        Logger.debug(TAG, "Ending DeviceSampleUpload sync.  Elapse: " + (SystemClock.elapsedRealtime() - start));
        return syncSuccessful;
    }

    /**
     * Copies the _id column of every device row into an array, in cursor order; an empty cursor
     * gives an empty array. The cursor ends positioned after its last row.
     */
    private static int[] getDeviceIds(Cursor devices){
        if(devices.moveToFirst()){
            int[] deviceIds = new int[devices.getCount()];
            int index = 0;
            int idIndex = devices.getColumnIndexOrThrow("_id");
            do{
                deviceIds[index++] = devices.getInt(idIndex);
            }while(devices.moveToNext());
            return deviceIds;
        } else {
            return new int[0];
        }
    }

    private static boolean uploadPayloads(
            Context context, String mAccessToken, SyncResult syncResult, List<SyncPayload> payloads)
            throws InterruptedException {
        // Because of the && short-circuit, once one upload fails the remaining payloads are not
        // sent and success stays false.
        boolean success = true;
        for(SyncPayload payload : payloads){
            success = success && uploadPayload(payload, context, mAccessToken, syncResult);
        }
        // Waits once more for MSP after the last upload; its result does not affect the returned
        // value.
        waitForMspReady(context, mAccessToken, syncResult);
        return success;
    }

    /**
     * Polls MSP until it reports that all processing is complete, sleeping between checks with
     * an exponential backoff that starts at 5 seconds, for at most 6 retries.
     * @return true if MSP becomes ready before the number of retries exhausted, false otherwise.
     */
    private static boolean waitForMspReady(
            Context context, String mAccessToken, SyncResult syncResult) throws InterruptedException {
        // Trace: each failed check sleeps 5000, 10000, 20000, 40000, 80000, then 160000 ms as i
        // climbs to 6. After the sixth sleep it returns false without checking again, so there are
        // at most six checks and 315 seconds of sleep.
        double i = 0;
        while(!checkSyncComplete(context, mAccessToken, syncResult)){
            long timeout = (long)(5000 * Math.pow(2, i++));
            Logger.debug(TAG, "MSP isn't ready, sleeping " + timeout);
            Thread.sleep(timeout);
            if (i >= 6) {
                return false;
            }
        }
        return true;
    }

    private static boolean checkSyncComplete(Context context, String mAccessToken,
                                             SyncResult syncResult) throws InterruptedException {
        // Sends a status request and blocks the calling thread on the future until Volley delivers
        // a response or an error.
        RequestFuture<JSONObject> future = RequestFuture.newFuture();
        JsonObjectRequest request = FlagRequestFactory.createSimpleRequest(
                mAccessToken,
                "your-app-id",
                "api.service.example",
                future,
                future);
        VolleyProvider.getRequestQueue(context).add(request);

        try{
            JSONObject response = future.get();
            // getBoolean throws JSONException when the key is missing or not a boolean, which is
            // counted as a parse error below.
            return response.getBoolean("allProcessingComplete");
        } catch (ExecutionException e){
            Logger.error(TAG, "ExecutionException while polling MSP's sync status", e);
            // Both failure paths return false, which waitForMspReady treats as not ready and
            // retries after its next sleep.
            syncResult.stats.numIoExceptions++;
        } catch (JSONException e) {
            Logger.error(TAG, "JSONException while polling MSP's sync status", e);
            syncResult.stats.numParseExceptions++;
        }

        return false;
    }

    private static boolean uploadPayload(SyncPayload payload, Context context, String mAccessToken,
                                         SyncResult syncResult) throws InterruptedException {
        try {
            // Every payload waits for MSP first; running out of retries skips this upload and
            // counts as a failure.
            if(!waitForMspReady(context, mAccessToken, syncResult)) {
                Logger.warn(TAG, "MSP is still not ready for sample upload after 6 retries.  Will not " +
                        "be attempting to sync this payload");
                return false;
            }
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            JsonObjectRequest request = FlagRequestFactory.createFlagRequest(
                    mAccessToken,
                    "your-app-id",
                    true,
                    SummaryJsonWriter.toJson(payload),
                    "api.service.example",
                    future,
                    future);
            // 45000 ms timeout with one retry, using Volley's default backoff multiplier.
            request.setRetryPolicy(new DefaultRetryPolicy(45000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            VolleyProvider.getRequestQueue(context).add(request);

            // Blocks until the request completes; HTTP or network errors surface as
            // ExecutionException.
            future.get();//response not used
            return true;
        } catch (JSONException e) {
            // A JSON error from serializing the payload is logged but not added to the sync stats.
            Logger.error(TAG, "JSONException while uploading deviceSample payload", e);
        } catch (ExecutionException e) {
            Logger.warn(TAG, "ExecutionException while uploading deviceSample payload");
            syncResult.stats.numIoExceptions++;
        }
        return false;
    }
}
