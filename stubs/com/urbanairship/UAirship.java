/*
 * Stand-in for the Urban Airship push SDK, which can't be had here: takeOff readies the push
 * manager for the application.
 */
package com.urbanairship;

import android.app.Application;

import com.urbanairship.push.PushManager;

public class UAirship {
    public static void takeOff(Application application) {
        PushManager.init(application);
    }
}
