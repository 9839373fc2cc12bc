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

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Host part: Robolectric starts no service that an app binds. This creates the app's band services
 * with Bluetooth on and answers their bindService calls with their own binders, as the system
 * would; deliverStarts hands them the app's startService calls.
 */
public final class LocalServices {
    private static final Map<String, Service> services = new HashMap<>();

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        bind(app, NikeDeviceManager.class);
        bind(app, DeviceService.class);
        bind(app, DeviceSyncService.class);
    }

    static <T extends Service> T bind(Application app, Class<T> serviceClass) {
        T service = Robolectric.setupService(serviceClass);
        Intent intent = new Intent(app, serviceClass);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, serviceClass), service.onBind(intent));
        services.put(serviceClass.getName(), service);
        return service;
    }

    /** Hands the intents of the app's startService calls since the last time to their services. */
    public static void deliverStarts() {
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            Service service = services.get(intent.getComponent().getClassName());
            if (service != null) {
                service.onStartCommand(intent, 0, 1);
            }
        }
    }
}
