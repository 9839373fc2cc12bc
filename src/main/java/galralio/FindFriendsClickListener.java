package galralio;

import android.view.View;

import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.friends.FriendsActivity;
import com.jalsalix.fb.friends.FriendsLeaderboardFragment;
import com.jalsalix.profile.data.ProfileStore;

/**
 * Header row handler. Private profiles get the leaderboard fragment, which requires the host to be
 * a FragmentHost. Everyone else opens the find friends screen.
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
            ((FragmentHost) fragment.getActivity()).showFragment(fragment1, null);
        } else {
            fragment.startActivity(FriendsActivity.createSearchIntent(fragment.getActivity()));
        }
    }
}
