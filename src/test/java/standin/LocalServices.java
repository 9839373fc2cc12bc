package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Intent;

import com.jalsalix.fuel.device.DeviceService;
import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.nikerf.NikeDeviceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * Host part: Robolectric starts no service that an app binds. This creates the app's band services
 * with Bluetooth on and answers their bindService calls with their own binders, as the system
 * would; deliverStarts hands them the startService intents the app sent since.
 */
public final class LocalServices {
    private static final Map<String, Service> started = new HashMap<>();

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        bind(app, NikeDeviceManager.class);
        bind(app, DeviceService.class);
        bind(app, DeviceSyncService.class);
    }

    public static void deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            started.get(intent.getComponent().getClassName()).onStartCommand(intent, 0, 1);
        }
    }

    static <T extends Service> T bind(Application app, Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        started.put(serviceClass.getName(), service);
        return service;
    }
}
