/*
 * Drawer toggle that invalidates MainActivity's options menu on every open, close and state
 * change. While the drawer is open the title shows originalTitle, and on close it returns to
 * currentTitle. The latest drawer state is kept in drawerMenuState.
 */
package com.jalsalix.fb;

import android.app.Activity;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import galralio.ActivityHelper;

/**
 * Keeps MainActivity's options menu and title in step with the drawer. The host activity, the
 * drawer image and the two descriptions pass unchanged to the base toggle.
 */
class MainDrawerToggle extends ActionBarDrawerToggle {
    final MainActivity activity;

    MainDrawerToggle(MainActivity activity, Activity hostActivity, DrawerLayout drawerLayout, int drawerImageRes,
                     int openDrawerContentDescRes, int closeDrawerContentDescRes) {
        super(hostActivity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        this.activity = activity;
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        activity.invalidateOptionsMenu();
        activity.setTitle(activity.currentTitle);
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        activity.invalidateOptionsMenu();
        CharSequence title = activity.currentTitle;
        // currentTitle is saved and put back around setTitle so the section title survives for
        // onDrawerClosed even if setTitle changes it.
        activity.setTitle(activity.originalTitle);
        activity.currentTitle = title;
        ActivityHelper.handleDrawerOpened(activity, drawerView);
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        super.onDrawerStateChanged(newState);
        activity.invalidateOptionsMenu();
        activity.drawerMenuState = newState;
    }
}
