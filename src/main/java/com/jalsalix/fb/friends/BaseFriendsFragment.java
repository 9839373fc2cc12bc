/*
 * Base fragment for searchable friend lists. It keeps the loaded list in allFriends and, while the
 * search box has text, a filtered subset that is handed to the adapter. It can sort results with
 * FriendComparator, drop the signed-in user, and read the upmids of rows with friend_status 1 from
 * the friends provider. Invitations go out through InvitationSender and come back through its
 * callbacks to mark the friend pending. The host activity must implement OnFriendClickListener and
 * is also cast to FragmentHost. A subclass must call setAdapter, and must implement
 * LoaderCallbacks for refreshRunnable.
 */
package com.jalsalix.fb.friends;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.jalsalix.fb.FragmentHost;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.FriendsContract;

import galralio.ActivityHelper;
import galralio.FriendItem;
import galralio.InvitationSender;
import galralio.VolleyProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class BaseFriendsFragment extends Fragment implements TextWatcher, 
        BaseFriendsAdapter.OnInviteListener, InvitationSender.Callback {

    public final static String tag = BaseFriendsFragment.class.getSimpleName();

    protected ViewFlipper flipper;
    protected ListView listView;
    protected ViewGroup container;
    protected TextView statusText;
    protected ImageButton clearButton;
    protected ProgressBar progressBar;

    protected OnFriendClickListener listener;
    /**
     * Created only in onActivityCreated, so onInvite depends on that lifecycle step having run.
     */
    private InvitationSender inviter;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;

    /**
     * Null means no search is active; when it is non-null, onInvitationSent rebuilds the filtered
     * list.
     */
    protected String filterText;
    /**
     * Passed to FriendComparator, whose constructor lowercases it, so it must not be null; an
     * empty query sorts plainly by name.
     */
    protected String sortQuery = "";
    protected String[] sortTerms;

    protected List<FriendItem> allFriends;
    protected List<FriendItem> filteredFriends;

    protected EditText searchBox;
    protected BaseFriendsAdapter adapter;

    /**
     * Preference keys whose change makes PrivacyPrefsListener check the global privacy setting.
     */
    static final String[] privacyKeys = new String[] {"globalPrivacy"};

    public interface OnFriendClickListener {
        public void onFriendClick(String upmid);
    }

    public BaseFriendsFragment() {
        // Held in a field so that onResume and onPause register and unregister the same listener
        // object.
        prefsListener = new PrivacyPrefsListener(this);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // retrieve host -- throw error if host doesn't implement required interface
        if (activity instanceof OnFriendClickListener) {
            listener = (OnFriendClickListener) activity;
        } else {
            throw new ClassCastException("Activity must implement interface OnFriendClickListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // initialize invitations object
        inviter = new InvitationSender(getActivity(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Changes are only heard while resumed, so the privacy value is also checked directly on
        // each resume.
        ProfileStore.registerPrefsListener(getActivity(), prefsListener);

        // notify the host when global privacy is private
        if ("PRIVATE".equals(ProfileStore.getGlobalPrivacy(getActivity()))) {
            ((FragmentHost)getActivity()).showMessage(null, 0);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        ProfileStore.unregisterPrefsListener(getActivity(), prefsListener);
        // Only requests tagged "FriendsFragment" are cancelled. A fragment being replaced leaves
        // them: the fragment that replaces it is resumed first and has sent its own under this tag.
        if (!isRemoving()) VolleyProvider.getRequestQueue(getActivity()).cancelAll("FriendsFragment");
        ActivityHelper.hideKeyboard(getActivity(), getView());
    }

    protected void setAdapter(BaseFriendsAdapter adapter) {
        this.adapter = adapter;
    }

    protected final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if(getActivity() != null && isAdded()) {
                // The guard skips the reload once the fragment is detached; the cast throws
                // ClassCastException if the subclass does not implement LoaderCallbacks.
                // Restarting loader 0 discards its earlier result and loads again.
                getLoaderManager().restartLoader(0, null, (LoaderManager.LoaderCallbacks<List<FriendItem>>) BaseFriendsFragment.this);
            }
        }
    };

    protected final View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {

            switch (view.getId()) {

                // Resets the search state directly and gives the adapter the full list again;
                // focus returns to the search box so the user can type a new query.
                case R.id.friends_search_clear:
                    searchBox.setText("");
                    searchBox.requestFocus();
                    filterText = null;
                    adapter.setFriends(allFriends);
                    if (filteredFriends != null) {
                        filteredFriends.clear();
                    }
                    clearButton.setVisibility(View.GONE);
                    break;

                case R.id.friends_error_retry:
                    // Child 0 is the content view, and the host is then called with the current
                    // user's upmid.
                    flipper.setDisplayedChild(0);
                    listener.onFriendClick(ProfileStore.getUpmId(getActivity()));
                    break;
                default:
                    break;

            }
        }
    };
	
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

        // Filtering starts only once allFriends has loaded; before that, text falls through to the
        // reset branch.
        if (s.length() > 0 && allFriends != null) {

            filterText = s.toString();
            filterFriends();
            clearButton.setVisibility(View.VISIBLE);

        } else {

            filterText = null;
            adapter.setFriends(allFriends);

            if (filteredFriends != null) {
                filteredFriends.clear();
            }

            clearButton.setVisibility(View.GONE);
        }

        // Runs in both branches, because each one may have swapped the adapter's list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * A new list is built on each call, so the list previously given to the adapter is never
     * changed in place. Matching is by substring, first exact-case, then lowercased: "jo" matches
     * "John" through the second test.
     */
    private void filterFriends() {
        List<FriendItem> results = new ArrayList<FriendItem>();

        for(FriendItem friend : allFriends){
            if (friend.displayName.contains(filterText) ||
                    friend.displayName.toLowerCase().contains(filterText.toLowerCase())) {
                results.add(friend);
            }
        }

        filteredFriends = results;
        adapter.setFriends(filteredFriends);
    }

    /**
     * Child 1 of the flipper is the view shown in place of the list content.
     */
    protected void setContentVisible(boolean visible) {
        if (visible) {
            flipper.setDisplayedChild(0);
        } else {
            flipper.setDisplayedChild(1);
        }
    }

    protected void sortFriends(List<FriendItem> resultsList) {
        // Lists of zero or one item are left as they are; otherwise they are sorted in place in
        // ranked mode.
        if (resultsList != null && resultsList.size() > 1) {
            Collections.sort(resultsList, new FriendComparator(sortQuery, sortTerms, true));
        }
    }

    /**
     * Entries are removed with a case-insensitive upmid match through the iterator, which avoids
     * concurrent modification. If no upmid is stored, the list is left unchanged.
     */
    protected void removeCurrentUser(List<FriendItem> results) {
        String upmid = ProfileStore.getUpmId(getActivity());

        if (!TextUtils.isEmpty(upmid)) {
            Iterator<FriendItem> iterator = results.iterator();

            while (iterator.hasNext()) {
                FriendItem next = iterator.next();
                if (upmid.equalsIgnoreCase(next.upmid)) {
                    iterator.remove();
                }
            }
        }
    }

    /**
     * Returns the upmids of rows with friend_status 1; the set drops duplicates. A null cursor
     * yields an empty set, and the finally block closes the cursor even if reading fails.
     */
    protected Set<String> getFriendUpmids() {

        Set<String> friends = new HashSet<String>();

        Cursor mCursor = getActivity().getContentResolver().query(FriendsContract.CONTENT_URI, new String[]{
                "upmid"},
                "friend_status = ?", new String[]{String.valueOf(1)}, null);

        if (mCursor != null) {
            try {

                if (mCursor.moveToFirst()) {
                    do {

                        final String upmid = mCursor.getString(mCursor.getColumnIndex("upmid"));
                        friends.add(upmid);

                    } while (mCursor.moveToNext());
                }

            } finally {
                mCursor.close();
            }
        }

        return friends;
    }

    @Override
    public void onInvite(FriendItem invitation) {
        inviter.sendInvitationRequest(invitation);
    }

    @Override
    public void onInvitationInserted(FriendItem tagged) {
        // Skipped when the fragment is not visible, so a late callback does not touch the list or
        // show a toast.
        if (isVisible()){
            replaceFriend(allFriends, tagged);
            onInvitationSent();
        }
    }

    /**
     * Replaces only the first entry whose upmid matches case-insensitively with the copy returned
     * by withPending(true). Entries with a null upmid are skipped, and the list is unchanged when
     * nothing matches.
     */
    protected void replaceFriend(List<FriendItem> list, FriendItem tagged) {
        final FriendItem copy = tagged.withPending(true);

        for (int i = 0; i < list.size(); i++) {
            final FriendItem item = list.get(i);

            if (item.upmid != null && item.upmid.equalsIgnoreCase(copy.upmid)) {
                list.set(i, copy);
                break;
            }
        }
    }

    protected void onInvitationSent(){
        // The filtered list still holds the old object for the replaced friend, so it is rebuilt
        // from allFriends to pick up the pending copy.
        if (filterText != null && allFriends.size() > 0) {
            filterFriends();
        }
        adapter.notifyDataSetChanged();
        Toast.makeText(getActivity(), getString(R.string.friends_invitation_sent), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onInvitationFailed() {
        // check fragment visibility in case call fails after user leaves activity
        if (isVisible()) {
            Toast.makeText(getActivity(), getString(R.string.friends_invitation_failed), Toast.LENGTH_SHORT).show();
        }
    }
}
