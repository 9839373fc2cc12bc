/*
 * A drawer screen that hosts ProfileFragment and turns its requests into new activities. Friends
 * lists and other profiles go to FriendsActivity intents. A chosen day, week or month goes to
 * ActivityActivity with mode 0, 1 or 2 and the time in milliseconds. launchFragment only takes the
 * title; the fragment passed to it is not shown.
 */
package com.jalsalix.fb.profile;

import android.app.Fragment;
import android.os.Bundle;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.DateSelector;
import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.ActivityActivity;
import com.jalsalix.fb.friends.FriendsActivity;

import galralio.FragmentLauncher;

/**
 * The drawer's own-profile screen. A tapped record opens the activity screen at its day, week or
 * month; friends open in the friends screens.
 */
public class ProfileActivity extends DrawerActivity implements DateSelector,
        ProfileFragment.ProfileNavigationListener, FragmentLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_base);

        // replace rather than add, so main_content holds only the profile fragment.
        getFragmentManager().beginTransaction().replace(R.id.main_content, ProfileFragment.newInstance()).commit();
    }

    @Override
    protected int getNavigationItemPosition() {
        // The drawer's navigation item at position 0 belongs to this screen.
        return 0;
    }

    @Override
    public void launchFragment(Fragment fragment, String title, int anim) {
        setTitle(title);
    }

    /*
     * ProfileNavigationListener
     */

    @Override
    public void openFriendsList(String upmid, String firstName, boolean me) {
        // The own user's friends use the plain friends intent, while anyone else's friends need
        // that user's upmid and first name.
        startActivity(me ? FriendsActivity.createFriendsIntent(this)
                : FriendsActivity.createFriendsOfFriendsIntent(this, upmid, firstName));
    }

    @Override
    public void openProfile(String upmid) {
        startActivity(FriendsActivity.createProfileIntent(this, upmid, false));
    }

    /*
     * DateSelector: best day, best week and best month
     */

    @Override
    public void showDay(long millis) {
        startActivity(ActivityActivity.createIntent(this, 0, millis));
    }

    @Override
    public void showWeek(long millis) {
        startActivity(ActivityActivity.createIntent(this, 1, millis));
    }

    @Override
    public void showMonth(long millis) {
        startActivity(ActivityActivity.createIntent(this, 2, millis));
    }
}
