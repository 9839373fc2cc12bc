/*
 * Lists friend-invite notifications under a find-friends header row, loaded through a CursorLoader
 * with id -1 that restarts on each resume. Each load fills invites. If rejected rows are still
 * waiting to be dismissed, it fills pendingInvites instead, and InvitesDismissHandler swaps that
 * in later. shownAt records when the first load after a resume arrived. onPause marks
 * notifications read if the screen stayed up at least 2000 ms. When the global privacy is
 * "PRIVATE", the list is left empty.
 */
package galralio;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.NotificationsContract;

import java.util.ArrayList;
import java.util.List;

public class NotificationInvitesFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * These fields are package-private because NotificationInvitesListener and
     * InvitesDismissHandler read and change them directly.
     */
    ListView listView;
    private TextView countText;
    NotificationInvitesAdapter adapter;
    InvitesAdapterWrapper wrapperAdapter;
    ArrayList<Invite> invites;
    ArrayList<Invite> pendingInvites;
    List<String> pendingRemovalIds;
	/**
	 * 0 means no load has finished since the last resume.
	 */
	private long shownAt = 0;
    @Override
    public Loader<Cursor> onCreateLoader(int loaderId, Bundle bundle) {
        Loader<Cursor> loader = null;
        // Only loader id -1 is handled; any other id gets null.
        if (loaderId == -1) {

            String[] columnProjection = {
                    "friends._id",
                    "friend_status",
                    "first_name",
                    "last_name",
                    "profile_picture_uri",
                    "notification_status",
                    "created_utc_millis",
                    "upmid"
            };


            // Binds "0" and "3" as the allowed friend_status values, skips deleted rows, and sorts
            // newest first.
            String selection = "deleted = 0 AND " +
                    "friend_status" + " IN(?,?)";
            String[] selectionArgs = new String[]{Integer.toString(0), Integer.toString(3)};
            String sortOrder = "created_utc_millis" + " DESC";
            loader = new CursorLoader(getActivity(), NotificationsContract.FRIEND_NOTIFICATIONS_URI, columnProjection, selection, selectionArgs, sortOrder);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        onInvitesLoaded(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onResume(){
        super.onResume();
        ((FragmentLauncher)getActivity()).launchFragment(this, getString(R.string.notifications_title) , 5);
        // Reset so the visible time is measured from the next load, not from an earlier visit.
        shownAt = 0;
        getLoaderManager().restartLoader(-1, null, this);
    }

    @Override
    public void onPause(){
        super.onPause();
        // Example: shownAt 10000 and a pause at 12500 gives 2500, which is at least 2000, so
        // notifications are marked read. A pause at 11000 gives 1000, and nothing happens.
        if (shownAt != 0) {
            long duration = SystemClock.elapsedRealtime() - shownAt;
            if (duration >= 2000) NotificationStatusUpdater.markNotificationsRead(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.notification_invites, container, false);
        if(view == null){
            return null;
        }
        // Fresh lists come with each new view, but an existing adapter and wrapper are reused. The
        // adapter sees the new list only after the next load calls setInvites.
        invites = new ArrayList<Invite>();
        pendingRemovalIds = new ArrayList<String>();
        countText = (TextView) view.findViewById(R.id.notifications_number_of_notifications_text);

        listView = (ListView) view.findViewById(R.id.notifications_invites_list);
        View headerView = View.inflate(getActivity(), R.layout.notifications_find_friends_row, null);
	    if (adapter == null || wrapperAdapter == null) {
		    adapter = new NotificationInvitesAdapter(getActivity(), null);
		    adapter.setListener(listener);
		    wrapperAdapter = new InvitesAdapterWrapper(adapter, dismissCallback);
	    }
        wrapperAdapter.setAbsListView(listView);
        // The header is added as not selectable.
        listView.addHeaderView(headerView, null, false);
        listView.setAdapter(wrapperAdapter);
        headerView.setOnClickListener(new FindFriendsClickListener(this));
		Logger.trackPage("notifications", "app>galralio>notifications");
        return view;
    }

    /**
     * Field initializers run when the fragment is built, so both objects exist before onCreateView
     * hands them to the adapter.
     */
    private final NotificationInvitesAdapter.InviteActions listener = new NotificationInvitesListener(this);
    private final DismissCallback dismissCallback = new InvitesDismissHandler(this);

    /**
     * Requires onCreateView to have run; before that, pendingRemovalIds is null.
     */
    final boolean hasPendingRemovals() {
        return this.pendingRemovalIds.size() > 0;
    }

    public void onInvitesLoaded(Loader<Cursor> cursorLoader, Cursor data) {
        if (cursorLoader.getId() != -1) {
            return;
        }
		// Set only on the first load after a resume, so later reloads do not push back the read
		// timer.
		if (shownAt == 0) shownAt = SystemClock.elapsedRealtime();
        String globalPrivacy = ProfileStore.getGlobalPrivacy(getActivity());
        if ("PRIVATE".equals(globalPrivacy)) {
            adapter.setInvites(null);
        } else {
            int unreadCount = 0;
            // The else branch also covers an empty cursor. It clears the rows and leaves the badge
            // count at 0.
            if (adapter != null && data.moveToFirst()) {
                // A dismiss is still pending, so the visible list is left alone while positions
                // are being animated. The new rows wait in pendingInvites.
                if (hasPendingRemovals()) {
                    pendingInvites = new ArrayList<Invite>();
                    unreadCount = readInvites(pendingInvites, data);
                } else {
                    invites.clear();
                    unreadCount = readInvites(invites, data);
                    adapter.setInvites(invites);
                    wrapperAdapter.notifyDataSetChanged();
                }
            } else {
                adapter.setInvites(null);
                wrapperAdapter.notifyDataSetChanged();
            }
            NotificationBadges.updateBadge(unreadCount, countText, null, getResources());
        }
    }

    /**
     * Needs the cursor already on its first row, as the caller's moveToFirst ensures. Every row
     * with notification_status 0 counts as unread, even one skipped as a duplicate. A row whose
     * upmid is already in target is not added. Example: rows A, B, A, all with status 0, give
     * target [A, B] and return 3.
     */
    private static int readInvites(ArrayList<Invite> target, Cursor data) {
        int unreadCount = 0;
        int statusColumnIndex = data.getColumnIndex("notification_status");
        int firstNameColumnIndex = data.getColumnIndex("first_name");
        int lastNameColumnIndex = data.getColumnIndex("last_name");
        int picUriColumnIndex = data.getColumnIndex("profile_picture_uri");
        int upmIdColumnIndex = data.getColumnIndex("upmid");
        int statusColumn = data.getColumnIndex("friend_status");
        int timestampColumn = data.getColumnIndex("created_utc_millis");
        do {
            if (0 == data.getInt(statusColumnIndex)) {
                unreadCount++;
            }
            Invite invite = new Invite(data.getString(firstNameColumnIndex),
                    data.getString(lastNameColumnIndex),
                    data.getString(picUriColumnIndex),
                    data.getString(upmIdColumnIndex),
                    data.getLong(timestampColumn),
                    data.getInt(statusColumn));
            boolean LCV_DELETEME = false;
            for (Invite invite1 : target) {
                if (invite1.upmid.equals(invite.upmid)) {
                    LCV_DELETEME = true;
                    break;
                }
            }
            if (!LCV_DELETEME) target.add(invite);
        } while (data.moveToNext());
        return unreadCount;
    }

    /**
     * InvitesDismissHandler also uses this tag when logging.
     */
    static final String TAG = NotificationInvitesFragment.class.getSimpleName();

}
