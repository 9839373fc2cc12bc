/*
 * Answers whether the device has a connected active network, read from the system connectivity
 * service.
 */
package galralio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {

    /**
     * Only a connected active network counts. No active network means unavailable.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // The answer holds only at call time; the network can drop right after true is returned.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
