/*
 * Error side of the steps display read: it logs a warning under the settings fragment's tag and
 * changes no preference.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class StepsDisplayErrorCallback implements ErrorCallback {
  final SettingsFragment fragment;

  StepsDisplayErrorCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onError(DeviceError error) {
    Logger.warn(SettingsFragment.TAG, "Could not get display properties for steps.");
  }
}
