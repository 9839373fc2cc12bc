/*
 * A drawer screen hosting ProfileBestDaysFragment. As a DateSelector it opens a tapped day on
 * ActivityActivity in mode 0, the same mode ProfileActivity uses for days. Week and month requests
 * do nothing.
 */
package com.jalsalix.fb.profile;

import android.app.Fragment;
import android.os.Bundle;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.DateSelector;
import com.jalsalix.fb.R;
import com.jalsalix.fb.activity.ActivityActivity;

import galralio.FragmentLauncher;

/**
 * The best day of each weekday, opened from the profile's records. A tapped day opens it on the
 * activity screen.
 */
public class ProfileBestDaysActivity extends DrawerActivity implements DateSelector, FragmentLauncher {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This screen uses its own layout, not the activity_base layout that ProfileActivity uses.
        setContentView(R.layout.activity_profile_best_days);

        getFragmentManager().beginTransaction().replace(R.id.main_content, ProfileBestDaysFragment.newInstance()).commit();
    }

    @Override
    public void launchFragment(Fragment fragment, String title, int anim) {
        setTitle(title);
    }

    @Override
    public void showDay(long millis) {
        startActivity(ActivityActivity.createIntent(this, 0, millis));
    }

    @Override
    public void showWeek(long millis) {
    }

    @Override
    public void showMonth(long millis) {
    }
}
