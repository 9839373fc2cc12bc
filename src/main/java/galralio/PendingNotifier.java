/*
 * Runnable that reports a pending state to one listener: run calls onPending on the key of a
 * listener-to-Handler map entry and nothing else.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ConnectionStateListener;

import java.util.Map;

class PendingNotifier implements Runnable {
    final DeviceConnection owner;
    final Map.Entry<ConnectionStateListener, Handler> entry;

    PendingNotifier(DeviceConnection connection, Map.Entry<ConnectionStateListener, Handler> entry) {
        this.owner = connection;
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.getKey().onPending();
    }
}
