package com.jalsalix.fuel.device;

import android.content.Context;

import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import galralio.VolleyProvider;
import galralio.ProfileRequests;
import galralio.Logger;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

/**
 * Uploads device information to the backend server.
 *
 */
public class DeviceUploader {

    private static final String TAG = DeviceUploader.class.getSimpleName();

    /**
     * Upload a set of devices from a user.
     * @param devices devices to upload
     * @return map of serial number to the pending response of its upload
     */
    public static HashMap<String, RequestFuture<JSONObject>> buildUploadRequests(Context ctx, String accessToken, List<AuthResult> devices) {
        HashMap<String, RequestFuture<JSONObject>> res = new HashMap<String, RequestFuture<JSONObject>>();

        // Results are keyed by serial number. If two devices share one, only the later future stays
        // in the map, although both requests are queued.
        for (AuthResult device : devices) {
            res.put(device.serialNumber, buildUploadRequest(ctx, accessToken, device));
        }

        return res;
    }

    /**
     * Upload a single device for a user.
     */
    private static RequestFuture<JSONObject> buildUploadRequest(Context ctx, String accessToken, AuthResult device) {

        // One future serves as both the success listener and the error listener, so get() returns
        // the response or throws with the error.
        final RequestFuture<JSONObject> future = RequestFuture.newFuture();

        JsonObjectRequest request = ProfileRequests.createProfileUpdateRequest(
                null,
                null,
                device.name, //name of device.
                device.serialNumber,
                null,
                null,
                null,
                null,
                accessToken,
                "galralio",
                device.uuid,
                "api.vendor.example",
                future,
                future);


        // Adding the request to the queue sends it; this method returns before the future
        // completes and does not block.
        VolleyProvider.getRequestQueue(ctx).add(request);

        Logger.debug(TAG, "Device upload request for device name " + device.name + " " + request.getUrl());

        return future;
    }
}
