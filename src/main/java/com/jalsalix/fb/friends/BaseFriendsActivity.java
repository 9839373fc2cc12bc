/*
 * Hosts the friends leaderboard inside the drawer layout. The first creation puts a
 * FriendsLeaderboardFragment into main_content, fragments report their title through
 * launchFragment, and a tapped row starts FriendsActivity on that person's profile.
 */
package com.jalsalix.fb.friends;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;

import galralio.ActivityHelper;
import galralio.FragmentLauncher;

public class BaseFriendsActivity extends DrawerActivity
        implements BaseFriendsFragment.OnFriendClickListener, FragmentLauncher
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setContentView(R.layout.activity_base);
        // Runs only on first creation. After a recreate the fragment manager restores the existing
        // fragment, and replacing it here would build a second one.
        if (bundle == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(R.id.main_content, FriendsLeaderboardFragment.newInstance())
                    .commit();
        }
    }

    @Override
    protected int getNavigationItemPosition()
    {
        return 4;
    }

    /**
     * The resumed leaderboard names itself here; its title goes to the toolbar.
     */
    @Override
    public void launchFragment(Fragment fragment, String title, int position)
    {
        setTitle(ActivityHelper.styleTitle(title, this));
    }

    /**
     * A leaderboard row opens that person's profile, the user's own included, in the friends
     * screen.
     */
    @Override
    public void onFriendClick(String upmid)
    {
        // TextUtils.equals is null-safe, so a null stored id and a null upmid also count as the
        // user's own profile.
        startActivity(FriendsActivity.createProfileIntent(this, upmid,
                TextUtils.equals(ProfileStore.getUpmId(this), upmid)));
    }
}
