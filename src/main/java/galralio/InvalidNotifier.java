/*
 * Runnable that reports an invalid state to one listener: run calls onInvalid on the key of a
 * listener-to-Handler map entry and nothing else.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.ConnectionStateListener;

import java.util.Map;

class InvalidNotifier implements Runnable {
    final DeviceConnection owner;
    final Map.Entry<ConnectionStateListener, Handler> entry;

    InvalidNotifier(DeviceConnection connection, Map.Entry<ConnectionStateListener, Handler> entry) {
        this.owner = connection;
        this.entry = entry;
    }

    @Override
    public void run() {
        entry.getKey().onInvalid();
    }
}
