/*
 * Relays DrawerLayout events to DrawerActivity's onDrawerToggled and onDrawerSlide hooks. Opened
 * and closed events report a resting drawer, while a state change reports the current open flag
 * and whether the new state is anything but idle.
 */
package com.jalsalix.fb;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

class DrawerStateListener implements DrawerLayout.DrawerListener {
    final DrawerActivity activity;

    DrawerStateListener(DrawerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Drawer has closed
        activity.onDrawerToggled(false, false);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // Drawer has opened
        activity.onDrawerToggled(true, false);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // State is changed
        activity.onDrawerToggled(activity.isDrawerOpen(), newState != DrawerLayout.STATE_IDLE);
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
        activity.onDrawerSlide(slideOffset);
    }
}
