package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.jalsalix.fuel.data.DeviceTable;
import com.jalsalix.fuel.device.AuthResult;
import com.jalsalix.fuel.device.DeviceService;
import com.jalsalix.fuel.device.DeviceSyncService;
import com.jalsalix.nikerf.NikeDeviceManager;
import com.jalsalix.profile.data.ProfileStore;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Host part: Robolectric starts no service that an app binds. This creates the app's band services
 * with Bluetooth on and answers their bindService calls with their own binders, as the system
 * would; deliverStarts hands them the app's startService calls.
 */
public final class LocalServices {
    static final Map<String, Service> services = new HashMap<>();

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        bind(app, NikeDeviceManager.class);
        bind(app, DeviceService.class);
        bind(app, DeviceSyncService.class);
    }

    /**
     * The phone after the band's setup: the profile holds the band's discovery token and the device
     * table the band stand-in. Returns the band's row id.
     */
    public static long bandSetUp(Context context) throws JSONException {
        ProfileStore.updateProfile(context, new JSONObject().put("discoveryToken", "11223344"));
        AuthResult known = new AuthResult();
        known.serialNumber = SimulatedBand.SERIAL;
        known.model = "FBSE";
        return DeviceTable.insertDevice(context, known);
    }

    /** Creates the service and answers the app's bindService calls for it with its binder. */
    public static <T extends Service> T bind(Application app, Class<T> serviceClass) {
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

    /** Runs the main looper for millis in steps of 100 ms, the workers' loopers catching up after each. */
    public static void settle(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
        }
    }
}
