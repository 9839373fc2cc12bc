/*
 * Fills the move reminder settings from a band state read. It applies the enabled flag, then sets
 * the from and to hours and their summaries, taking labels from the 12 or 24 hour array chosen by
 * the system clock setting.
 */
package com.jalsalix.fb.settings;

import android.text.format.DateFormat;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.BandState;
import com.jalsalix.fuel.device.SuccessCallback;

class MoveReminderCallback implements SuccessCallback<BandState> {
  final SettingsFragment fragment;

  MoveReminderCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onSuccess(BandState bandState) {
    if (!fragment.isAdded() || fragment.moveRemindersPreference == null) return;

    boolean enabled = bandState.active;
    fragment.setMoveRemindersEnabled(enabled);

    String[] hourStrings;

    if (DateFormat.is24HourFormat(fragment.getActivity())) {
      hourStrings = fragment.getResources().getStringArray(R.array.prefs_device_move_reminder_24hours);
    } else {
      hourStrings = fragment.getResources().getStringArray(R.array.prefs_device_move_reminder_display_12hours);
    }

    //if stateCode not returned properly
    int fromHour = 8;
    // Values outside 0 to 23 fall back to 8 and 17; for example a count of 24 gives a to-hour of
    // 17, while a count of 9 is used as is.
    if (bandState.stateCode >= 0 && bandState.stateCode <= 23) {
      fromHour = bandState.stateCode;
    }
    int toHour = 17;
    if (bandState.count >= 0 && bandState.count <= 23) {
      toHour = bandState.count;
    }

    // The hour indexes the label array directly, so each array needs at least 24 entries.
    fragment.moveReminderFromPreference.setSummary(hourStrings[fromHour]);
    fragment.moveReminderFromPreference.setHour(fromHour);

    fragment.moveReminderToPreference.setSummary(hourStrings[toHour]);
    fragment.moveReminderToPreference.setHour(toHour);
  }
}
