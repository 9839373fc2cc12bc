/*
 * Authenticates with key directly on connection.device, with no service lookup, and listens for
 * the reply itself. onReceive needs both a zero status and an AUTHENTICATED link status; any other
 * outcome posts a DeviceError saying authentication failed.
 */
package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.data.Authentication;
import com.jalsalix.nikerf.data.listener.AuthenticationListener;
import com.jalsalix.nikerf.link.AuthenticatedLogicalLink;

/**
 * Authenticates the band with key. On success the caller hears first, then the connection moves
 * on to CONNECTED.
 */
class UpdateKeyTask extends SignalRequestTask implements AuthenticationListener {
    final byte[] key;

    UpdateKeyTask(DeviceConnection connection, byte[] key, SuccessCallback listener, Handler handler,
            ErrorCallback callback) {
        super(connection, callback, handler, listener);
        this.key = key;
    }

    @Override
    public void run() {
        connection.device.authenticate(key, this);
    }

    @Override
    public boolean onReceive(int status, Authentication auth) {
        if (status == 0 && auth.authenticationStatus == AuthenticatedLogicalLink.AuthenticationStatus.AUTHENTICATED) {
            connection.postResult(resultListener, null, handler);
            // Reached only on success, so a failed attempt leaves the connection state untouched
            // here.
            connection.onAuthenticated();
        } else {
            connection.postError(callback, new DeviceError("Could not authenticate"), handler);
        }
        // Always returns true, discarding what postResult and postError return.
        return true;
    }
}
