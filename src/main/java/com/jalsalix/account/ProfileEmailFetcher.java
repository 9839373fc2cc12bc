/*
 * Fetches the user's profile through the shared Volley request queue and waits for it, returning
 * the profile's "email" field. It gives null when the request fails, the wait is interrupted or
 * the response has no email. Because it blocks the calling thread, ProfileEmailTask runs it in the
 * background.
 */
package com.jalsalix.account;

import android.content.Context;

import com.android.volley.toolbox.RequestFuture;

import galralio.ApiRequest;
import galralio.Logger;
import galralio.PriorityJsonRequest;
import galralio.RequestFactory;
import galralio.UserProfileRequests;
import galralio.VolleyProvider;

import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEmailFetcher {
    private final static String logTag = ProfileEmailFetcher.class.getSimpleName();

    public static String fetchProfileEmail(String accessToken, String userId, String userService, Context context) {
        String email = null;
        try {
            // The device time zone id is sent with the request.
            ApiRequest request = UserProfileRequests.profileRequest(
                    accessToken, userId, userService, TimeZone.getDefault().getID());

            RequestFuture<JSONObject> profileFuture = RequestFuture.newFuture();
            // The future serves as both the success and the error listener. A response completes
            // get, and an error makes get throw ExecutionException.
            PriorityJsonRequest profileRequest = RequestFactory.createRequest(request,
                    profileFuture, profileFuture);
            VolleyProvider.getRequestQueue(context.getApplicationContext()).add(profileRequest);

            // Blocks until the profile response arrives
            JSONObject profile = profileFuture.get();
            // A missing "email" key throws JSONException, which is caught below and gives null.
            email = profile.getString("email");
        } catch (JSONException e) {
            Logger.warn(logTag, "Could not get profile:" + e.getMessage());
        } catch (ExecutionException e) {
            Logger.warn(logTag, "Could not get profile:" + e.getMessage());
        } catch (InterruptedException e) {
            Logger.warn(logTag, "Could not get profile:" + e.getMessage());
        }

        return email;
    }
}
