/*
 * Carries out the adapter's row actions on the fragment's shared state. canAct blocks every action
 * while rejected rows wait to be dismissed. acceptInvite changes the invite in place, and
 * rejectInvite queues the id and starts the animation that InvitesDismissHandler finishes.
 */
package galralio;

import com.jalsalix.fb.friends.BaseFriendsFragment;
import com.jalsalix.fb.friends.FriendRequestHelper;

class NotificationInvitesListener implements NotificationInvitesAdapter.InviteActions {
    final NotificationInvitesFragment fragment;

    NotificationInvitesListener(NotificationInvitesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean canAct() {
        return !fragment.hasPendingRemovals();
    }

    @Override
    public void acceptInvite(String uid, int position) {
        // The row is updated only if the helper reports success. Setting status 0 makes the
        // adapter draw the row in the accepted layout.
        if (FriendRequestHelper.acceptFriendByUpmid(fragment.getActivity(), uid)) {
            Invite invite = fragment.invites.get(position);
            invite.status = 0;
            fragment.wrapperAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void rejectInvite(String uid, int position) {
        // Queue the id before the animation starts, so the dismiss callback can match it to the
        // removed position.
        fragment.pendingRemovalIds.add(uid);
        fragment.wrapperAdapter.animateDismiss(position);
        fragment.listView.getChildAt(position);
    }

    @Override
    public void openProfile(String upmID, int position) {
        ((BaseFriendsFragment.OnFriendClickListener)fragment.getActivity()).onFriendClick(upmID);
    }

}
