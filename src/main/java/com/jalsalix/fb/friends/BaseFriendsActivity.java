package com.jalsalix.fb.friends;

import android.os.Bundle;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.R;

public class BaseFriendsActivity extends DrawerActivity
{
    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        // The leaderboard fragment replaces whatever main_content holds, so the layout set here
        // must provide that container.
        setContentView(R.layout.activity_base);
        getFragmentManager().beginTransaction()
                .replace(R.id.main_content, FriendsLeaderboardFragment.newInstance())
                .commit();
    }

    @Override
    protected int getNavigationItemPosition()
    {
        return 4;
    }
}
