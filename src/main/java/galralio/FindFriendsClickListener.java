package galralio;

import android.view.View;

import com.jalsalix.fb.MainActivity;
import com.jalsalix.fb.friends.FriendsActivity;
import com.jalsalix.fb.friends.FriendsLeaderboardFragment;
import com.jalsalix.profile.data.ProfileStore;

/**
 * Header row handler. Private profiles get the leaderboard fragment, which requires the host to be
 * a MainActivity. Everyone else opens the friends activity.
 */
class FindFriendsClickListener implements View.OnClickListener {
    final NotificationInvitesFragment fragment;

    FindFriendsClickListener(NotificationInvitesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        String globalPrivacy = ProfileStore.getGlobalPrivacy(fragment.getActivity());
        if ("PRIVATE".equals(globalPrivacy)) {
            FriendsLeaderboardFragment fragment1 = new FriendsLeaderboardFragment();
            ((MainActivity) fragment.getActivity()).showFragment(fragment1, null);
        } else {
            fragment.startActivity(FriendsActivity.createIntent(fragment.getActivity()));
        }
    }
}
