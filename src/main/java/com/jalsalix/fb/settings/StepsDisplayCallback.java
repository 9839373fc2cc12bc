/*
 * Applies a Boolean result from the device to the steps checkbox when the fragment is attached and
 * that preference exists.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

class StepsDisplayCallback implements SuccessCallback<Boolean> {
  final SettingsFragment fragment;

  StepsDisplayCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onSuccess(Boolean value) {
    if (fragment.isAdded() && fragment.stepsPreference != null) {
      fragment.stepsPreference.setChecked(value);
    }
  }
}
