/*
 * Error side of saving move reminder times to the band: it logs the device error and, while the
 * fragment is attached, shows a long toast about the failure.
 */
package com.jalsalix.fb.settings;

import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class MoveReminderSaveErrorCallback implements ErrorCallback {
  final SettingsFragment fragment;

  MoveReminderSaveErrorCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onError(DeviceError deviceError) {
    Logger.error(SettingsFragment.TAG, "Could not save move reminder time setting to band. ", deviceError);
    if (fragment.isAdded()) {
      fragment.showToast(fragment.getResources().getString(R.string.move_reminder_time_save_failed), Toast.LENGTH_LONG);
    }
  }
}
