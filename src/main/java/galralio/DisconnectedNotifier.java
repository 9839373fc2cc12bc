/*
 * Runnable that reports a dropped link to one listener: run calls onDisconnected on the key of a
 * listener-to-Handler map entry and does nothing more.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ConnectionStateListener;

import java.util.Map;

class DisconnectedNotifier implements Runnable {
    final DeviceConnection owner;
    final Map.Entry<ConnectionStateListener, Handler> entry;

    DisconnectedNotifier(DeviceConnection connection, Map.Entry<ConnectionStateListener, Handler> entry) {
        this.owner = connection;
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.getKey().onDisconnected();
    }
}
