package galralio;

import android.os.Handler;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;
import com.jalsalix.fuel.device.SuccessCallback;
import com.jalsalix.nikerf.services.NikeService;

/**
 * Base of the tasks that send one request to a service of the band. The outcome reaches the caller
 * on handler, through resultListener or callback; a status-only reply goes through
 * ReceiveCallback.
 */
abstract class SignalRequestTask implements Runnable {
    final DeviceConnection connection;
    final ErrorCallback callback;
    final Handler handler;
    final SuccessCallback resultListener;

    SignalRequestTask(DeviceConnection connection, ErrorCallback callback, Handler handler,
                      SuccessCallback resultListener) {
        this.connection = connection;
        this.callback = callback;
        this.handler = handler;
        this.resultListener = resultListener;
    }

    /**
     * The band's service of the given type. Without it the caller gets an error and nothing is
     * sent.
     */
    final <T extends NikeService> T service(Class<T> type) {
        T service = type.cast(connection.device.getService(type));
        if (service == null) {
            connection.postError(callback, new DeviceError("Could not get " + type.getSimpleName()), handler);
        }
        return service;
    }

    /**
     * Success needs both a zero status and a value; anything else gives a generic DeviceError.
     */
    final boolean deliver(int status, Object value) {
        if (status == 0 && value != null) {
            return connection.postResult(resultListener, value, handler);
        }
        return connection.postError(callback, new DeviceError(), handler);
    }
}
