/*
 * Stand-in for the Fabric kit loader, which can't be had here: it takes the kits and starts none.
 */
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
