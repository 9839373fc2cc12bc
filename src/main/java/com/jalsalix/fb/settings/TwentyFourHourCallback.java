/*
 * Applies a Boolean result from the device to the 24 hour clock checkbox when the fragment is
 * attached and that preference exists.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

class TwentyFourHourCallback implements SuccessCallback<Boolean> {
  final SettingsFragment fragment;

  TwentyFourHourCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onSuccess(Boolean value) {
    if (fragment.isAdded() && fragment.clock24HourPreference != null) {
      fragment.clock24HourPreference.setChecked(value);
    }
  }
}
