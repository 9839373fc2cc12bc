/*
 * Stand-in for the Adobe Mobile analytics SDK, which can't be had here: it keeps the app context.
 */
package com.adobe.mobile;

import android.content.Context;

public class Config {
    static Context context;

    public static void setContext(Context context) {
        Config.context = context;
    }
}
