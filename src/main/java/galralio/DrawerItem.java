/*
 * Holds the title and icon resources of one navigation drawer entry, and builds the fixed list of
 * entries that DrawerAdapter renders. buildDrawerItems reads string resources plus the stored
 * first name and avatar URL from ProfileStore. Only the first entry receives a picture URI
 * argument. DrawerAdapter checks that URI to choose between a network avatar and a
 * pressed/activated icon pair. pictureUri is the only field that can change after construction.
 */
package galralio;

import android.content.Context;
import android.content.res.Resources;

import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;

/**
 * Holder class for side drawer items.
 */
public class DrawerItem {

    /**
     * Used only as the Logger tag when resources cannot be loaded.
     */
    private static final String TAG = DrawerItem.class.getSimpleName();

    public final String title;
    public final int iconRes;
    /**
     * Stays null for items built with the three-argument constructor; DrawerAdapter then fails its
     * image URL check and uses the state-list icon instead.
     */
    public String pictureUri;
    public final int selectedIconRes;

    public DrawerItem(String title, int iconRes, int selectedIconRes) {
        this.title = title;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
    }

    public DrawerItem(String title, int iconRes, String pictureUri, int selectedIconRes) {
        this.title = title;
        this.iconRes = iconRes;
        this.selectedIconRes = selectedIconRes;
        this.pictureUri = pictureUri;
    }

    /**
     * Constructs the array of items for the navigation drawer.
     * @param context Context used to load string resources.
     * @return A properly initialized array of DrawerItem objects, or null if there was an error
     */
    public static DrawerItem[] buildDrawerItems(Context context) {
        final Resources resources = context.getResources();
        // On null resources the method logs and returns null instead of an array, so callers must
        // handle a null result.
        if (resources == null) {
            Logger.error(TAG, "Could not load resources;");
            return null;
        }
        // Only null triggers the fallback to the "my account" string; an empty stored first name
        // is used as the title unchanged.
        String name_label = ProfileStore.getFirstName(context);
        if (name_label == null) {
            name_label = resources.getString(R.string.drawer_title_my_account);
        }

        // Array order fixes the adapter positions; the profile entry passes the same drawable as
        // normal and selected icon, so pressing it shows no icon change.
        return new DrawerItem[]{
                new DrawerItem(name_label, R.drawable.tray_profileavatar_bg, ProfileStore.getAvatarUrl(context), R.drawable.tray_profileavatar_bg),
                new DrawerItem(resources.getString(R.string.drawer_title_today), R.drawable.tray_icon_today, R.drawable.tray_icon_today_selected),
                new DrawerItem(resources.getString(R.string.drawer_title_activity), R.drawable.tray_icon_activity, R.drawable.tray_icon_activity_selected),
                new DrawerItem(resources.getString(R.string.drawer_title_sessions), R.drawable.tray_icon_sessions, R.drawable.tray_icon_sessions_selected),
                new DrawerItem(resources.getString(R.string.drawer_title_friends), R.drawable.tray_icon_friends, R.drawable.tray_icon_friends_selected),
        };
    }
}
