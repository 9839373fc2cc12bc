package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ConnectionStateListener;

import java.util.Map;

/**
 * The link is up and the band waits to be authenticated, which listeners hear as onReady.
 */
class AuthenticatingNotifier implements Runnable {
    final DeviceConnection owner;
    final Map.Entry<ConnectionStateListener, Handler> entry;

    AuthenticatingNotifier(DeviceConnection connection, Map.Entry<ConnectionStateListener, Handler> entry) {
        this.owner = connection;
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.getKey().onReady();
    }
}
