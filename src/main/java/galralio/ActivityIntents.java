package galralio;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Static helper for creating activity intents.
 */
class ActivityIntents {
    /**
     * Create an intent that launches the given main Activity.
     * @param activityName Name of the target Activity.
     * @return A new main-activity Intent for the given component.
     */
    public static Intent createMainActivityIntent(ComponentName activityName) {
        // The intent uses ACTION_MAIN with CATEGORY_LAUNCHER and targets the given component.
        return Intent.makeMainActivity(activityName);
    }
}
