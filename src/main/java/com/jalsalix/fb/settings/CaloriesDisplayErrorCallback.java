/*
 * Error side of the calories display read: it only logs a warning under the settings fragment's
 * tag and leaves the checkbox untouched.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class CaloriesDisplayErrorCallback implements ErrorCallback {
  final SettingsFragment fragment;

  CaloriesDisplayErrorCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onError(DeviceError error) {
    Logger.warn(SettingsFragment.TAG, "Could not get display properties for calories.");
  }
}
