/*
 * Shows friends' fuel totals for one of four periods, chosen by filter. onResume checks the global
 * privacy setting: PRIVATE shows flipper child 3 and drops loader 0, and any other value restarts
 * the loader. The cursor passes through loadFriends and readFriends, which keep only rows synced
 * within the last week. A LeaderboardLoadTask then splits those rows off the UI thread into a
 * ranked bucket and an unranked bucket and hands them to the adapter. The listener classes in this
 * package reach into this fragment's package-private fields, such as flipper, progressLayout,
 * settingsClient and adapter.
 */
package com.jalsalix.fb.friends;

import android.app.Activity;
import android.app.Fragment;
import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.android.volley.Response;
import com.jalsalix.fb.R;
import com.jalsalix.fb.settings.PrivacyRequestHelper;
import com.jalsalix.profile.data.ProfileStore;
import com.jalsalix.social.data.FriendsContract;

import galralio.FontLoader;
import galralio.FragmentLauncher;
import galralio.Logger;
import galralio.TimeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Displays the fuel band specific activity against others.
 */
public class FriendsLeaderboardFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>
{
	static final String                TAG                     = FriendsLeaderboardFragment.class.getSimpleName();
	private static final String        ARG_FILTER              = "filter";
	/**
	 * The preference keys FriendsPreferenceListener reacts to; a change to any other key is
	 * ignored.
	 */
	static final         String[]      PRIVACY_KEYS            = new String[]{"globalPrivacy"};
	ViewFlipper                        flipper;
	FrameLayout                        progressLayout;
	/**
	 * The full list from the last load; it is cleared at the start of each loadFriends and
	 * replaced when the background task completes.
	 */
	List<LeaderboardFriend>            friends;
	ListView                           listView;
	FriendsLeaderboardAdapter          adapter;
	PrivacyRequestHelper               settingsClient;
	/**
	 * Period index as splitFriends maps it: 0 today, 1 yesterday, 2 this week, 3 last week. It is
	 * saved across recreation by onSaveInstanceState.
	 */
	int                                filter;
	private FriendsLeaderboardDropDownView          dropDown;
	/**
	 * Set by readFriends when any row, even one later dropped as stale, belongs to someone other
	 * than the user. False makes applyResult show child 2.
	 */
	private boolean hasOtherFriends;
	/**
	 * The lists the adapter draws from. applyResult replaces them wholesale, so the adapter only
	 * sees the new lists through update.
	 */
	private List<LeaderboardFriend> activeFriends;
	private List<LeaderboardFriend> inactiveFriends;
	private Button                             privateUserButton;
	/**
	 * Registered in onResume and removed in onPause, so it only fires while the fragment is
	 * resumed.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new FriendsPreferenceListener(this);
	private final View.OnClickListener privateButtonListener = new PrivacyUploadClickListener(this);
	/**
	 * Handed to PrivacyRequestHelper by PrivacyUploadClickListener; they are package-private so
	 * that listener can pass them on.
	 */
	final         Response.Listener<JSONObject> privacySuccessListener = new PrivacyUploadResponseListener(this);
	final         Response.ErrorListener privacyErrorListener   = new PrivacyUploadErrorListener(this);
	/**
	 * Callback we fire when a user selects somebody from the leaderboard.
	 */
	protected  BaseFriendsFragment.OnFriendClickListener    friendClickListener;
	private final AdapterView.OnItemClickListener itemClickListener   = new FriendItemClickListener(this);
	/**
	 * activeComparator orders the ranked bucket and inactiveComparator the unranked one;
	 * splitFriends only uses them when a bucket has two or more entries.
	 */
	private final Comparator<LeaderboardFriend>   activeComparator    = new FriendSortComparator(this);
	private final Comparator<LeaderboardFriend>   inactiveComparator  = new FriendNameComparator(this);
	private final Runnable                        scrollRunnable      = new ResetSelectionRunnable(this);
	private final FriendsLeaderboardDropDownView.LeaderboardSelectionListener dropDownListener = new SortSelectionListener(this);

	/**
	 * Default ctor
	 * @return the new fragment
	 */
	public static FriendsLeaderboardFragment newInstance()
	{
		// Starts on filter 0, the today period.
		return newInstanceWithFilter(0);
	}

	/**
	 * Ctor
	 * @return the new fragment
	 */
	public static FriendsLeaderboardFragment newInstanceWithFilter(final int filter)
	{
		final FriendsLeaderboardFragment fragment = new FriendsLeaderboardFragment();
		final Bundle args = new Bundle();
		// Stored as an argument so the framework can rebuild the fragment with it; onCreateView
		// reads it only when there is no saved state.
		args.putInt(ARG_FILTER, filter);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the current filter, which may differ from the creation argument, across
		// recreation.
		outState.putInt(ARG_FILTER, filter);
	}

	@Override
	public void onAttach(final Activity activity)
	{
		super.onAttach(activity);
		// Friend clicks reach the host activity through this interface, so attaching to any other
		// activity fails here at once.
		if (!(activity instanceof BaseFriendsFragment.OnFriendClickListener))
		{
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException("Activity must implement interface OnFriendClickListener");
		}
		friendClickListener = (BaseFriendsFragment.OnFriendClickListener)activity;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		// Cleared so no reference to the detached activity remains.
		friendClickListener = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
	{
		setHasOptionsMenu(true);
		// Saved state takes precedence over the argument. With neither present, filter keeps its
		// default of 0.
		if (savedInstanceState != null)
		{
			filter = savedInstanceState.getInt(ARG_FILTER);
		}
		else
		{
			final Bundle arguments = getArguments();
			if (arguments != null)
			{
				filter = arguments.getInt(ARG_FILTER);
			}
		}

		final View root = inflater.inflate(R.layout.leaderboard_fragment, container, false);
		flipper = (ViewFlipper)root;

		dropDown = (FriendsLeaderboardDropDownView)root.findViewById(R.id.friendsLeaderboardDropdown);
		dropDown.setListener(dropDownListener);

		listView = (ListView)root.findViewById(R.id.friendsLeaderboardListView);
		listView.setOnItemClickListener(itemClickListener);
		// The footer is added before updateAdapter ever calls setAdapter. Passing isSelectable
		// false keeps the footer from acting as a clickable item.
		listView.addFooterView(inflater.inflate(R.layout.friends_leaderboard_footer, listView, false), null, false);

		privateUserButton = (Button)root.findViewById(R.id.private_user_button);
		privateUserButton.setTypeface(FontLoader.getTypeface(getActivity()));
		privateUserButton.setOnClickListener(privateButtonListener);

		progressLayout = (FrameLayout)root.findViewById(R.id.processing_request_layout);
		// Used by PrivacyUploadClickListener to send the privacy change.
		settingsClient = new PrivacyRequestHelper(getActivity());

		// zero state
		View zeroFriendsView = root.findViewById(R.id.zero_state_layout);
		TextView addFriendsView = (TextView)zeroFriendsView.findViewById(R.id.add_friends);
		addFriendsView.setOnClickListener(new AddFriendsClickListener(this));

		// Zero state text
		TextView topTextView = (TextView)root.findViewById(R.id.top_text);
		topTextView.setText(FontLoader.styleText(getString(R.string.friends_zero_state_better_with_friends).toUpperCase()));

		// Both start empty; applyResult later replaces them with the task's lists.
		activeFriends = new ArrayList<LeaderboardFriend>();
		inactiveFriends = new ArrayList<LeaderboardFriend>();

		Logger.trackPage("friends", "app>galralio>friends");

		return root;
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater)
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.friends_menu, menu);
	}

	@Override
	public void onResume()
	{
		super.onResume();
		((FragmentLauncher)getActivity()).launchFragment(this, getString(R.string.drawer_title_friends), 4);
	    ProfileStore.registerPrefsListener(getActivity(), preferenceListener);
		// PRIVATE shows child 3 and destroys loader 0, so no query runs. Otherwise child 1 is
		// shown, and restartLoader forces a fresh query on every resume, even if an earlier query
		// already finished.
		if ("PRIVATE".equals(
				ProfileStore.getGlobalPrivacy(getActivity())))
		{
			flipper.setDisplayedChild(3);
			getLoaderManager().destroyLoader(0);
		}
		else
		{
			flipper.setDisplayedChild(1);
			getLoaderManager().restartLoader(0, null, this);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	    ProfileStore.unregisterPrefsListener(getActivity(), preferenceListener);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem)
	{
		final boolean result;
		switch (menuItem.getItemId())
		{
			case R.id.friends_add_friend:
				openAddFriends();
				result = true;
				break;
			// Any item other than the add friend entry is logged and passed to the default
			// handling.
			default:
				Logger.error(TAG, "Unknown menu click");
				result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	/**
	 * Opens the add friends screen
	 */
	final void openAddFriends()
	{
		startActivity(FriendsActivity.createSearchIntent(getActivity()));
	}

	@Override
	public Loader<Cursor> onCreateLoader(final int id, final Bundle args)
	{
		final Loader<Cursor> loader;
		// Only id 0 is used in this fragment; any other id yields a null loader.
		if (id == 0)
		{
			// These column names are read back by readFriends through getColumnIndex, which
			// returns -1 for a column missing from this projection.
			final String[] projection = new String[]{"upmid", "first_name",
					"last_name", "profile_picture_uri",
					"totals_updated_timestamp", "is_me",
					"fuel_today", "fuel_yesterday",
					"fuel_this_week", "fuel_last_week"};
			final String[] selectionArgs = new String[]{String.valueOf(0)};
			// Selects rows whose friend_status equals 0, with no sort order; the ordering happens
			// later in splitFriends.
			loader = new CursorLoader(getActivity(), FriendsContract.CONTENT_URI, projection, "friend_status = ?",
					selectionArgs, null);
		}
		else
		{
			loader = null;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(final Loader<Cursor> loader, final Cursor result)
	{
		loadFriends(loader, result);
	}

	/**
	 * Begins loading the activity data.
	 * @param loader the loader which is is loading.
	 * @param data source data
	 */
	public void loadFriends(final Loader<Cursor> loader, final Cursor data)
	{
		// The privacy setting is checked again on delivery, so results that arrive after the
		// setting became PRIVATE are not shown.
		if ("PRIVATE".equals(
				ProfileStore.getGlobalPrivacy(getActivity())))
		{
			flipper.setDisplayedChild(3);
			getLoaderManager().destroyLoader(0);
		}
		else
		{
			if (friends == null)
			{
				friends = new ArrayList<LeaderboardFriend>();
			}
			else
			{
				friends.clear();
			}
			// moveToFirst leaves the cursor on its first row, which the do-while in readFriends
			// requires. A null or empty cursor goes straight to child 2.
			if (data != null && data.moveToFirst())
			{
				final List<LeaderboardFriend> results = readFriends(data);
				// Splitting and sorting run on a worker thread, and applyResult then runs back on
				// the UI thread.
				new LeaderboardLoadTask().execute(results);
			}
			else
			{
				flipper.setDisplayedChild(2);
			}
		}
	}

	@Override
	public void onLoaderReset(final Loader<Cursor> loader)
	{
	}

	/**
	 * Parses friend data out of the cursor
	 * @param data the cursor to parse
	 * @return The list containing all the friends.
	 */
	private List<LeaderboardFriend> readFriends(final Cursor data)
	{
		final List<LeaderboardFriend> loadList = new ArrayList<LeaderboardFriend>();
		final int upmidId = data.getColumnIndex("upmid");
		final int firstNameId = data.getColumnIndex("first_name");
		final int lastNameId = data.getColumnIndex("last_name");
		final int profileId = data.getColumnIndex("profile_picture_uri");
		final int timeStamp = data.getColumnIndex("totals_updated_timestamp");
		final int isMeId = data.getColumnIndex("is_me");
		final int fuelToday = data.getColumnIndex("fuel_today");
		final int fuelYesterday = data.getColumnIndex("fuel_yesterday");
		final int fuelThisWeek = data.getColumnIndex("fuel_this_week");
		final int fuelLastWeek = data.getColumnIndex("fuel_last_week");

		// Rows whose totals timestamp lies before the point one week ago that
		// TimeUtils.utcWeeksAgo(1) returns are dropped; a row exactly at the cutoff is kept
		// because the check is >=.
		final long cutoffTimestamp = TimeUtils.utcWeeksAgo(1).toMillis(false);
		// Reset on each load; it only becomes true inside the loop.
		hasOtherFriends = false;
		do
		{
			// is_me is stored as an int, and any nonzero value marks the user's own row.
			final boolean isMe = data.getInt(isMeId) != 0;
			if (!isMe)
			{
				// This flag is set before the staleness check, so a friend with only stale data
				// still counts, and the empty state is not shown for them.
				hasOtherFriends = true;
			}
			final long dataTimestamp = data.getLong(timeStamp);
			if (dataTimestamp >= cutoffTimestamp)
			{
				// Wrapped as a UTC Time for the before check in splitFriends and for the adapter's
				// sync text.
				final Time syncTime = new Time("UTC");
				syncTime.set(dataTimestamp);
				final LeaderboardFriend friend = new LeaderboardFriend(data.getString(upmidId), data.getString(firstNameId),
						data.getString(lastNameId), data.getString(profileId), isMe, syncTime, data.getInt(fuelToday),
						data.getInt(fuelYesterday), data.getInt(fuelThisWeek), data.getInt(fuelLastWeek));
				loadList.add(friend);
			}
		}
		while (data.moveToNext());
		return loadList;
	}

	/**
	 * Splits the full list into friends with fuel synced for the current period and the rest
	 */
	private void splitFriends(final List<LeaderboardFriend> participatingList, final List<LeaderboardFriend>
			activeList, final List<LeaderboardFriend> inactiveList)
	{
		// Both buckets are cleared first, so the output never holds entries from an earlier call.
		activeList.clear();
		inactiveList.clear();

		// After detach getActivity returns null; in that case only the tracking event is skipped,
		// and the split still runs.
		if (getActivity() != null)
		{
			switch (filter)
			{
				case 0:
					Logger.trackEvent(getActivity().getApplicationContext(), "friends", "n.click", "friends:today");
					break;
				case 1:
					Logger.trackEvent(getActivity().getApplicationContext(), "friends", "n.click", "friends:yesterday");
					break;
				case 2:
					Logger.trackEvent(getActivity().getApplicationContext(), "friends", "n.click", "friends:this week");
					break;
				case 3:
					Logger.trackEvent(getActivity().getApplicationContext(), "friends", "n.click", "friends:last week");
					break;
			}
		}

		// Start of the chosen period. Any filter other than 0, 1 or 2 falls into the last week
		// branch.
		final Time cutoffTime;
		switch (filter)
		{
			case 0:
				cutoffTime = TimeUtils.nowStartOfDay();
				break;
			case 1:
				cutoffTime = TimeUtils.startOfDaysAgo(1);
				break;
			case 2:
				cutoffTime = TimeUtils.startOfWeeksAgo(0);
				break;
			default:
				cutoffTime = TimeUtils.startOfWeeksAgo(1);
		}

		for (final LeaderboardFriend item : participatingList)
		{
			final int fuel;
			switch (filter)
			{
				case 0:
					fuel = item.fuelToday;
					break;
				case 1:
					fuel = item.fuelYesterday;
					break;
				case 2:
					fuel = item.fuelThisWeek;
					break;
				default:
					fuel = item.fuelLastWeek;
			}

			// A friend is ranked only when synced at or after the period start and with positive
			// fuel for that period. For example, with filter 1 and fuelYesterday 0, the friend
			// goes to the inactive bucket even if synced today.
			if (!item.syncTime.before(cutoffTime) && fuel > 0)
			{
				activeList.add(item);
			}
			else
			{
				inactiveList.add(item);
			}
		}

		//Organize each bucket and we're done.
		if (activeList.size() > 1)
		{
			Collections.sort(activeList, activeComparator);
		}

		if (inactiveList.size() > 1)
		{
			Collections.sort(inactiveList, inactiveComparator);
		}
	}

	/**
	 * Handles initial setup of the list adapter as well as subsequent updates.
	 */
	private void updateAdapter()
	{
		// Skipped once detached, since the adapter needs a Context and the task can finish after
		// detach.
		if (getActivity() != null)
		{
			if (adapter == null)
			{
				// The first load creates the adapter. Later loads pass it the new list references
				// and call notifyDataSetChanged so the list redraws.
				adapter = new FriendsLeaderboardAdapter(getActivity(), activeFriends, inactiveFriends, filter);
			}
			else
			{
				adapter.update(activeFriends, inactiveFriends, filter);
				adapter.notifyDataSetChanged();
			}
			// setAdapter is called only once, so the ListView keeps the same adapter instance
			// across reloads.
			if (listView.getAdapter() == null)
			{
				listView.setAdapter(adapter);
			}
			// post runs scrollRunnable on a later turn of the UI thread, after the data change
			// above has been handed to the list.
			listView.post(scrollRunnable);
		}
	}


	/**
	 * Encapsulates all the lists we generate
	 */
	private class FriendsLists
	{
		/**
		 * Filled positionally by computeLists: topList gets the full input, inactiveList the
		 * active bucket and allList the inactive bucket. applyResult reads them in that same
		 * order.
		 */
		final List<LeaderboardFriend> topList;
		final List<LeaderboardFriend> inactiveList;
		final List<LeaderboardFriend> allList;

		public FriendsLists(final List<LeaderboardFriend> topList, List<LeaderboardFriend> inactiveList,
							final List<LeaderboardFriend> allList)
		{
			this.topList = topList;
			this.inactiveList = inactiveList;
			this.allList = allList;
		}
	}

	/**
	 * Responsible for generating the various lists we need in a background
	 * task.
	 */
	class LeaderboardLoadTask extends AsyncTask<List<LeaderboardFriend>, Void, FriendsLists>
	{
		/**
		 * Runs on a worker thread, and only params[0] is read.
		 */
		@Override
		protected FriendsLists doInBackground(final List<LeaderboardFriend>... params)
		{
			return computeLists(params);
		}

		@Override
		public void onPostExecute(final FriendsLists result)
		{
			applyResult(result);
		}

		protected FriendsLists computeLists(final List<LeaderboardFriend>... params)
		{
			final List<LeaderboardFriend> activeList = new ArrayList<LeaderboardFriend>();
			final List<LeaderboardFriend> inactiveList = new ArrayList<LeaderboardFriend>();
			// splitFriends reads filter at this moment, so a filter change made while the task
			// runs is not reflected in this result.
			splitFriends(params[0], activeList, inactiveList);
			return new FriendsLists(params[0], activeList, inactiveList);
		}

		public void applyResult(final FriendsLists result)
		{
			// Runs on the UI thread after doInBackground and swaps in the new lists before
			// updateAdapter passes them to the adapter.
			friends = result.topList;
			activeFriends = result.inactiveList;
			inactiveFriends = result.allList;
			updateAdapter();

			// Child 2 is shown when only the user's own row came back, and child 1 otherwise.
			if (!hasOtherFriends)
			{
				flipper.setDisplayedChild(2);
			}
			else
			{
				flipper.setDisplayedChild(1);
			}
		}
	}
}
