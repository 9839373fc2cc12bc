/*
 * Error side of saving the orientation setting to the band: it logs the device error and shows a
 * short failure toast only while the fragment is attached.
 */
package com.jalsalix.fb.settings;

import android.widget.Toast;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.DeviceError;
import com.jalsalix.fuel.device.ErrorCallback;

import galralio.Logger;

class OrientationSaveErrorCallback implements ErrorCallback {
  final SettingsFragment fragment;

  OrientationSaveErrorCallback(SettingsFragment fragment_) {
    fragment = fragment_;
  }

  @Override
  public void onError(DeviceError error) {
    Logger.error(SettingsFragment.TAG, "Could not save orientation setting to band. ", error);
    if (fragment.isAdded()) {
      fragment.showToast(fragment.getResources().getString(R.string.orientation_save_failed), Toast.LENGTH_SHORT);
    }
  }
}
