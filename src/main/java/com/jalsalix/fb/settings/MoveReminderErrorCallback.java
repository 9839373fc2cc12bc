/*
 * Error side of the move reminder read: it logs a warning and leaves the reminder preferences at
 * their current values.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class MoveReminderErrorCallback implements ErrorCallback {
  final SettingsFragment fragment;

  MoveReminderErrorCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onError(DeviceError error) {
    Logger.warn(SettingsFragment.TAG, "Could not get move reminders.");
  }
}
