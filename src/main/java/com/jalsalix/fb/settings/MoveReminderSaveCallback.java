/*
 * Success side of saving move reminder times to the band; it only writes a debug log and ignores
 * the empty result.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fuel.device.SuccessCallback;

import galralio.Logger;

class MoveReminderSaveCallback implements SuccessCallback<Void> {
  final SettingsFragment fragment;

  MoveReminderSaveCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onSuccess(Void prefBandState) {
    Logger.debug(SettingsFragment.TAG, "New move reminder time setting saved to Band = ");
  }
}
