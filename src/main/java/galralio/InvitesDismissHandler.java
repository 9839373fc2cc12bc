/*
 * Removes swiped-away invite rows from the fragment's list once the dismiss animation reports
 * them, and tells FriendRequestHelper about each removed id. Each reported position uses up one id
 * from the fragment's pendingRemovalIds queue, oldest first. When the last queued id is used up,
 * any invites a load parked in pendingInvites replace the list before the removal. The adapter
 * then gets the list and the wrapper redraws.
 */
package galralio;

import android.widget.AbsListView;

import com.jalsalix.fb.friends.FriendRequestHelper;

import java.util.Iterator;

class InvitesDismissHandler implements DismissCallback {
    final NotificationInvitesFragment fragment;

    InvitesDismissHandler(NotificationInvitesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemsDismissed(AbsListView listView, int[] reverseSortedPositions) {
        for (int i: reverseSortedPositions) {
            if (fragment.pendingRemovalIds.size() > 0) {
                String upmid = fragment.pendingRemovalIds.remove(0);
                if (fragment.pendingInvites != null && fragment.pendingRemovalIds.size() == 0) {
                    fragment.invites.clear();
                    fragment.invites.addAll(fragment.pendingInvites);
                    fragment.pendingInvites.clear();
                }

                // The position is trusted only if that row still holds the queued id. The swap at
                // 55–57 can shift rows, so otherwise the invite is found by id.
                if (fragment.invites.size() > i && fragment.invites.get(i).upmid.equals(upmid)) {
                    fragment.invites.remove(i);
                } else {
                    for (Iterator<Invite> iter = fragment.invites.iterator(); iter.hasNext(); ) {
                        Invite invite = iter.next();
                        if (invite.upmid.equals(upmid)) {
                            iter.remove();
                            break;
                        }
                    }
                }
                FriendRequestHelper.dismissNotification(fragment.getActivity(), upmid);
            } else {
                // A position arrived with no queued id. Any deferred load is still applied, so the
                // list ends up matching the latest query.
                Logger.error(NotificationInvitesFragment.TAG, "Mismatched list sizes");
                if (fragment.pendingInvites != null) {
                    fragment.invites.clear();
                    fragment.invites.addAll(fragment.pendingInvites);
                    fragment.pendingInvites.clear();
                }
            }
        }

        fragment.adapter.setInvites(fragment.invites);
        fragment.wrapperAdapter.notifyDataSetChanged();
    }
}
