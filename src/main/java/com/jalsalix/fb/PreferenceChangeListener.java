/*
 * Reacts to profile preference changes on MainActivity: a first name or avatar change rebuilds the
 * drawer rows with a new adapter, and a first or last name change refreshes the title. Keys not
 * listed are ignored.
 */
package com.jalsalix.fb;

import android.content.SharedPreferences;

import galralio.DrawerAdapter;
import galralio.DrawerItem;

class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    final MainActivity activity;

    PreferenceChangeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("first_name".equals(key)) {
            activity.drawerList.setAdapter(
                    new DrawerAdapter(activity, R.layout.drawer_list_item, R.id.title,
                            DrawerItem.buildDrawerItems(activity)));
            activity.updateTitleWithAccount();
        } else if ("last_name".equals(key)) {
            activity.updateTitleWithAccount();
        } else if ("globalPrivacy".equals(key)) {

            // A privacy change redraws the menu and restarts loader -3 with the activity as its
            // callbacks, so that loader's data is loaded again.
            activity.invalidateOptionsMenu();
            activity.getLoaderManager().restartLoader(-3, null, activity);

        } else if ("avatarURL".equals(key)) {
            activity.drawerList.setAdapter(
                    new DrawerAdapter(activity, R.layout.drawer_list_item, R.id.title,
                            DrawerItem.buildDrawerItems(activity)));
        }
    }
}
