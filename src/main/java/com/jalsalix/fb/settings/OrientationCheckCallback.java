/*
 * Applies a Boolean result from the device to the hours-won checkbox when the fragment is attached
 * and that preference exists.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

class OrientationCheckCallback implements SuccessCallback<Boolean> {
  final SettingsFragment fragment;

  OrientationCheckCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onSuccess(Boolean value) {
    if (fragment.isAdded() && fragment.hoursWonPreference != null) {
      fragment.hoursWonPreference.setChecked(value);
    }
  }
}
