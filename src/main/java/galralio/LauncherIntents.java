/*
 * Picks one helper by SDK level when the class loads, and routes every createLaunchIntent call
 * through it. From SDK 11 up, the intent comes from ActivityIntents. Below 11 it is a MAIN intent
 * with the LAUNCHER category and the given component. Api15Helper overrides nothing, so SDK 15 and
 * up behave exactly like 11 and up.
 */
package galralio;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;

public class LauncherIntents {

    private static LauncherHelper impl;

    static {
        final int version = Build.VERSION.SDK_INT;
        if (version >= 15) {
            impl = new Api15Helper();
        } else if (version >= 11) {
            impl = new Api11Helper();
        } else {
            impl = new BaseHelper();
        }
    }

    public static Intent createLaunchIntent(ComponentName cn) {
        return impl.createLaunchIntent(cn);
    }

    interface LauncherHelper {
        Intent createLaunchIntent(ComponentName cn);
    }

    static class BaseHelper implements LauncherHelper {

        @Override
        public Intent createLaunchIntent(ComponentName cn) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.setComponent(cn);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            return intent;
        }

    }

    static class Api11Helper extends BaseHelper {
        @Override
        public Intent createLaunchIntent(ComponentName cn) {
            return ActivityIntents.createMainActivityIntent(cn);
        }
    }

    /**
     * Inherits Api11Helper's intent unchanged.
     */
    static class Api15Helper extends Api11Helper {}
}
