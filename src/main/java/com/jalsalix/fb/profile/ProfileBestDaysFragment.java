/*
 * A fragment with one row per weekday, Monday to Sunday, filled from the user records in the
 * profile store. onAttach requires the host activity to be both a DateSelector and a
 * FragmentLauncher, and onResume sets the title through the launcher. onCreateView resets every
 * row and disables it, then enables only the days that have a record. Each enabled row is tagged
 * with its day's time in millis, so one shared click listener can pass that day to the selector.
 */
package com.jalsalix.fb.profile;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.jalsalix.fb.DateSelector;
import com.jalsalix.fb.R;
import com.jalsalix.profile.data.ProfileStore;

import galralio.Achievement;
import galralio.FragmentLauncher;

import java.util.Map;

public class ProfileBestDaysFragment extends Fragment {

    private FragmentLauncher listener;
    DateSelector selector;

    /**
     * Index 0 is Monday and 6 is Sunday, matching the record names checked in loadBestDays.
     */
    private final ProfileBestDayRow[] dayRows = new ProfileBestDayRow[7];

    /**
     * All seven rows share this listener, which tells the days apart by the clicked row's tag.
     */
    private final View.OnClickListener dayClickListener = new BestDayClickListener(this);


    public ProfileBestDaysFragment() {

    }

    public static ProfileBestDaysFragment newInstance() {
        ProfileBestDaysFragment f = new ProfileBestDaysFragment();
        return f;
    }

    /**
     * The title is set again on every resume through the launcher captured in onAttach.
     */
    @Override
    public void onResume() {
        super.onResume();

        // set our title
        listener.launchFragment(this, getString(R.string.profile_best_day_weekday_best), 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.profile_best_days, container, false);

        dayRows[0] = (ProfileBestDayRow) view.findViewById(R.id.profileBestMonday);
        dayRows[1] = (ProfileBestDayRow) view.findViewById(R.id.profileBestTuesday);
        dayRows[2] = (ProfileBestDayRow) view.findViewById(R.id.profileBestWednesday);
        dayRows[3] = (ProfileBestDayRow) view.findViewById(R.id.profileBestThursday);
        dayRows[4] = (ProfileBestDayRow) view.findViewById(R.id.profileBestFriday);
        dayRows[5] = (ProfileBestDayRow) view.findViewById(R.id.profileBestSaturday);
        dayRows[6] = (ProfileBestDayRow) view.findViewById(R.id.profileBestSunday);

        // set default state of rows, then listen to their clicks
        for (int i=0; i<7; i++) {
            // Clearing and disabling first keeps days without a record blank and unclickable;
            // loadBestDays re-enables only the days it finds.
            dayRows[i].reset();
            dayRows[i].setEnabled(false);
            dayRows[i].setOnClickListener(dayClickListener);
        }

        loadBestDays();

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host missing either interface fails at attach time, before any click or resume can use
        // it.
        if (activity instanceof DateSelector) {
            selector = (DateSelector) activity;
        } else {
            throw new ClassCastException(
                    "Activity must implement interface ActivityDateSelector");
        }
        if (activity instanceof FragmentLauncher) {
            listener = (FragmentLauncher) activity;
        } else {
            throw new ClassCastException(
                    "Activity must implement interface FragmentListener");
        }
    }

    @Override
    public void onDetach() {
        // Both references are dropped so the fragment holds nothing of the detached activity.
        selector = null;
        listener = null;
        super.onDetach();
    }


    /**
     * Load the best days from the stored user records
     */
    private void loadBestDays() {
        String fmt = getString(R.string.profile_best_day_date_format);
        Map<String, Achievement> records = ProfileStore.getUserRecords(getActivity());
        // A null map leaves every row in its reset, disabled state.
        if (records != null) {
            for (Map.Entry<String, Achievement> entry : records.entrySet()) {
                Achievement a = entry.getValue();
                String when = null;
                int value = 0;
                // The index stays -1 for any record whose name is not one of the seven weekday
                // keys, so that record is skipped.
                int idx = -1;
                if ("bestMonday".equals(a.name)) {
                    idx = 0;
                    when = a.dateAchieved;
                    value = a.value;
                } else if ("bestTuesday".equals(a.name)) {
                    idx = 1;
                    when = a.dateAchieved;
                    value = a.value;
                } else if ("bestWednesday".equals(a.name)) {
                    idx = 2;
                    when = a.dateAchieved;
                    value = a.value;
                } else if ("bestThursday".equals(a.name)) {
                    idx = 3;
                    when = a.dateAchieved;
                    value = a.value;
                } else if ("bestFriday".equals(a.name)) {
                    idx = 4;
                    when = a.dateAchieved;
                    value = a.value;
                } else if ("bestSaturday".equals(a.name)) {
                    idx = 5;
                    when = a.dateAchieved;
                    value = a.value;
                } else if ("bestSunday".equals(a.name)) {
                    idx = 6;
                    when = a.dateAchieved;
                    value = a.value;
                }

                if (idx >= 0) {
                    Time time = new Time();
                    // dateAchieved is read as an RFC 3339 date; a string that does not parse
                    // throws here and stops loading the remaining records.
                    time.parse3339(when);

                    // The row shows the date formatted with the resource pattern, together with
                    // the record value. If two records carry the same weekday name, the one later
                    // in map iteration order overwrites the row.
                    dayRows[idx].setRecord(time.format(fmt), value);
                    dayRows[idx].setEnabled(true);
                    dayRows[idx].setTag(time.toMillis(false));
                }
            }
        }
    }

}
