package galralio;

import android.app.Fragment;
import android.os.Bundle;
import android.text.TextUtils;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.R;
import com.jalsalix.fb.friends.BaseFriendsFragment;
import com.jalsalix.fb.friends.FriendsActivity;
import com.jalsalix.profile.data.ProfileStore;

/**
 * Activity that uses the drawer menu
 */
public class ContentActivity extends DrawerActivity implements FragmentLauncher, FragmentHost,
        BaseFriendsFragment.OnFriendClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity_base must contain main_content. The fragment is set on first create only;
        // after recreation the restored fragment stays.
        setContentView(R.layout.activity_base);
        // no base UI, switch to specific fragment
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().replace(
                    R.id.main_content, new NotificationInvitesFragment()).commit();
        }
    }

    /**
     * Fixed position of this screen in the drawer menu.
     */
    @Override
    protected int getNavigationItemPosition() {
        return 5;
    }

    /**
     * A resumed fragment names itself here; its title goes to the toolbar.
     */
    @Override
    public void launchFragment(Fragment fragment, String title, int position) {
        setTitle(ActivityHelper.styleTitle(title, this));
    }

    /**
     * Shows the fragment in place of the invites; back returns to them.
     */
    @Override
    public void showFragment(Fragment fragment, String tag) {
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment, tag)
                .addToBackStack(null).commit();
    }

    @Override
    public void showMessage(String tag, int flags) {
        getFragmentManager().popBackStack(tag, flags);
    }

    /**
     * Profiles open in the friends screen.
     */
    @Override
    public void onFriendClick(String upmid) {
        startActivity(FriendsActivity.createProfileIntent(this, upmid,
                TextUtils.equals(ProfileStore.getUpmId(this), upmid)));
    }
}
