/*
 * Lets the user edit a session's start and end clock times and hands the new start and duration
 * back to the target fragment. newInstance stores the start millis and duration in the arguments,
 * and onCreate loads them into startTime and duration while keeping copies as the originals.
 * Tapping the start or end group opens a TimePickerFragment whose target is this fragment. Its
 * positive button calls onTimeSet, which recomputes the duration and redraws the views, and any
 * other button calls refresh. The save action compares against the originals, calls
 * onDurationChanged only when something changed, and then backs out.
 */
package com.jalsalix.fb.sessions;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalsalix.fb.R;
import com.jalsalix.fb.ui.ActionTitleView;

import galralio.Logger;
import galralio.TimeFormat;

public class SessionDurationFragment extends Fragment implements View.OnClickListener {
	static final String TAG = SessionDurationFragment.class.getSimpleName();

	private static final String START_IDEALIZED_TAG = "START_IDEALIZED_TAG";
	private static final String DURATION_TAG = "DURATION_TAG";
	static final String PICKER_ID_TAG = "PICKER_ID_TAG";
	static final String HOUR_TAG = "HOUR_TAG";
	static final String MINUTE_TAG = "MINUTE_TAG";

    private Time originalStartTime;
    private long originalDuration;
	private Time startTime;
	private long duration;

	private TextView startView;
	private TextView endView;
	private TextView durationView;

	/**
	 * Implemented by the target fragment to receive the edited start time and duration.
	 */
	public interface DurationCallback {
		void onDurationChanged(Time startTime, long duration);
	}

	/**
	 * The target must implement DurationCallback because onClick casts getTargetFragment() to it
	 * on save; checking here fails at creation instead of at save time.
	 */
	public static SessionDurationFragment newInstance(Fragment target, long start, long duration) {
		if (!(target instanceof DurationCallback)) {
			throw new IllegalArgumentException("Target fragment must implement the Callback interface");
		}

		SessionDurationFragment fragment = new SessionDurationFragment();
		fragment.setTargetFragment(target, 0);
		Bundle args = new Bundle();
		args.putLong(START_IDEALIZED_TAG, start);
		args.putLong(DURATION_TAG, duration);
		fragment.setArguments(args);

		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The start millis are set into a UTC Time, so the hour and minute fields handed to the
		// picker and compared on save are UTC clock fields.
		startTime = new Time("UTC");
		Bundle arguments = getArguments();
		if (arguments == null) {
			throw new IllegalArgumentException("Start and duration not provided.");
		} else {
            startTime.set(arguments.getLong(START_IDEALIZED_TAG));
			duration = arguments.getLong(DURATION_TAG);
            // These copies are never changed afterwards, so onClick can tell whether the user
            // edited anything.
            originalStartTime = new Time(startTime);
            originalDuration = duration;
		}

        // Enables onCreateOptionsMenu, which adds a save item wired to this fragment's onClick.
        setHasOptionsMenu(true);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        ActionTitleView.createMenuItem(getActivity(), menu, R.string.save, R.drawable.action_bar_header_icon_check, this);
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.session_duration_fragment, container, false);

		// setup pickers
		View startGroup = layout.findViewById(R.id.session_edit_start_group);
		startGroup.setOnClickListener(this);
		View endGroup = layout.findViewById(R.id.session_edit_end_group);
		endGroup.setOnClickListener(this);

		startView = (TextView) layout.findViewById(R.id.session_edit_start);
		endView = (TextView) layout.findViewById(R.id.session_edit_end);
		durationView = (TextView) layout.findViewById(R.id.session_edit_duration);


		// startView, endView and durationView are assigned just above; refresh and onTimeSet also
		// call updateViews, so they need the view to have been created first.
		updateViews(startTime, duration);

		return layout;
	}

	/** Synchronize the model and view. */
	public void refresh() {
		updateViews(startTime, duration);
	}

	/**
	 * Update the screen views with the specified time/duration.
	 * @param startTime new start time.
	 * @param duration new duration.
	 */
	private void updateViews(Time startTime, long duration) {
		startView.setText(TimeFormat.formatTime(getActivity(), startTime));
		endView.setText(TimeFormat.formatTime(getActivity(), computeEndTime(startTime, duration)));
		durationView.setText(formatDuration(duration));
	}

	/**
	 * Adds the duration in whole seconds to a copy of the start, and normalize rolls the overflow
	 * into minutes, hours and days. For example 10:50:00 plus 1,800,000 ms sets second to 1800,
	 * which normalizes to 11:20:00; any sub-second remainder is dropped.
	 */
	private Time computeEndTime(Time startTime, long duration) {
		Time endTime = new Time(startTime);
		endTime.second += duration/1000;
		endTime.normalize(false);
		return endTime;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
            case R.id.action_title_view:
                // check if anything has changed and if so, notify our target fragment
                if (originalStartTime.minute != startTime.minute ||
						originalStartTime.hour != startTime.hour ||
						(Math.abs(originalDuration - duration) >= 60000)) {
                    DurationCallback callback = (DurationCallback) getTargetFragment();
                    callback.onDurationChanged(startTime, duration);
                }
                // and close out
                getActivity().onBackPressed();
                break;
			case R.id.session_edit_start_group:
				showTimePicker(0);
				break;
			case R.id.session_edit_end_group:
				showTimePicker(1);
				break;
		}
	}

	/**
	 * Id 0 opens the picker on the start time and id 1 on the computed end time; the same id comes
	 * back through onTimeSet.
	 */
	private void showTimePicker(int id) {
		Time timePickerTime = null;
		switch (id) {
			case 0:
				timePickerTime = startTime;
				break;
			case 1:
				timePickerTime = computeEndTime(startTime, duration);
				break;
		}

		TimePickerFragment frag = new TimePickerFragment();
		Bundle args = new Bundle();
		args.putInt(PICKER_ID_TAG, id);
		args.putInt(HOUR_TAG, timePickerTime.hour);
		args.putInt(MINUTE_TAG, timePickerTime.minute);
		frag.setArguments(args);
		// The tag includes the id so the start and end pickers get distinct tags. The target is
		// set after show, and the picker reads it later in onResume and onClick.
		frag.show(getActivity().getFragmentManager(), String.format("%s$%d", SessionDurationFragment.class.getCanonicalName(), id));
		frag.setTargetFragment(this, id);
	}

	/**
	 * Rebuilds start and end from the current state with seconds zeroed, replaces the side chosen
	 * by id with the picked hour and minute on the same date, then derives the duration. With save
	 * false only the views change and refresh can restore them.
	 */
	public void onTimeSet(int id, int hour, int minute, boolean save) {
		Time newStartTime = new Time(startTime);
		Time newEndTime = computeEndTime(newStartTime, duration);

		switch (id) {
			case 0:
				newStartTime.set(0, minute, hour, newStartTime.monthDay, newStartTime.month, newStartTime.year);
				newEndTime.set(0, newEndTime.minute, newEndTime.hour, newEndTime.monthDay, newEndTime.month, newEndTime.year);
				break;
			case 1:
				newStartTime.set(0, newStartTime.minute, newStartTime.hour, newStartTime.monthDay, newStartTime.month, newStartTime.year);
				newEndTime.set(0, minute, hour, newEndTime.monthDay, newEndTime.month, newEndTime.year);
				break;
		}

		// if end before start, add a day, if greater than a day - subtract
		long newDuration = (newEndTime.toMillis(true) - newStartTime.toMillis(true));
		if (newDuration <= 0) {
			newEndTime.monthDay++;
			newDuration = (newEndTime.toMillis(true) - newStartTime.toMillis(true));
		}
		else if (newDuration > DateUtils.DAY_IN_MILLIS) {
			newEndTime.monthDay--;
			newDuration = (newEndTime.toMillis(true) - newStartTime.toMillis(true));
		}

		if (save) {
			startTime = newStartTime;
			duration = newDuration;
		}

		// When saving, startTime refers to this same object, so the stored start is normalized
		// too.
		newStartTime.normalize(true);
		updateViews(newStartTime, newDuration);
	}

	/**
	 * Splits milliseconds into hours, minutes and seconds; hours are not capped at 24. For example
	 * 5,430,000 ms gives 01:30:30.
	 */
	private String formatDuration(long duration) {
		long hours = duration/DateUtils.HOUR_IN_MILLIS;
		duration = duration%DateUtils.HOUR_IN_MILLIS;

		long minutes = duration/DateUtils.MINUTE_IN_MILLIS;
		duration = duration%DateUtils.MINUTE_IN_MILLIS;

		long secs = duration/DateUtils.SECOND_IN_MILLIS;

		return String.format("%02d:%02d:%02d", hours, minutes, secs);
	}

	/**
	 * Fragment formatted to show just the time picker that fragment hosts the picker and takes an
	 * id to determine which picker it is managing.
	 */
	public static class TimePickerFragment extends DialogFragment implements DialogInterface.OnClickListener {
		// state from the arguments
		int pickerId;
		int hour;
		int minute;

		@Override
		public void onResume() {
			super.onResume();

			// Without a target fragment onClick cannot deliver a result, so the dialog removes
			// itself.
			if (getTargetFragment() == null) {
				Logger.warn(TAG, "TargetFragment is null, most likely we've been rehydrated by the OS");
				dismiss();
			}
		}

		/**
		 * Expects the arguments that showTimePicker sets; the picker id, hour and minute all come
		 * from them.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle args = getArguments();
			pickerId = args.getInt(PICKER_ID_TAG);
			hour = args.getInt(HOUR_TAG);
			minute = args.getInt(MINUTE_TAG);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {

			ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog);
			// The time-set listener is null; results travel through the buttons set below, whose
			// positive case reports this fragment's hour and minute fields to onTimeSet.
			TimePickerDialog dialog = new SessionTimePickerDialog(this, contextThemeWrapper, null, hour, minute, DateFormat.is24HourFormat(getActivity()));

			if (pickerId == 0) {
				dialog.setTitle(getResources().getString(R.string.start_time));
			}
			else if (pickerId == 1) {
				dialog.setTitle(getResources().getString(R.string.end_time));
			}

			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.set_time), this);
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), this);

			return dialog;
		}

        @Override
        public void onClick(DialogInterface dialogInterface, int buttonClicked) {
            SessionDurationFragment durationFragment = (SessionDurationFragment) getTargetFragment();
            if (durationFragment == null) {
                Logger.error(TAG, "Could not get target fragment", new NullPointerException());
                return;
            }

            // The positive button saves the pick; the negative button and any other value call
            // refresh, which redraws from the unchanged startTime and duration.
            switch (buttonClicked) {
                case DialogInterface.BUTTON_POSITIVE:
                    Logger.trackEvent(getActivity().getApplicationContext(), "sessions", "n.click", "sessions:change session");
                    durationFragment.onTimeSet(pickerId, hour, minute, true); break;
                default: durationFragment.refresh(); break;
            }
        }
	}
}
