/*
 * Success callback for reading the wrist orientation from the band. While the fragment is attached
 * and the orientation preference exists, the integer indexes the orientation values array to set
 * the preference value, and the title becomes the left wrist text for 0 and the right wrist text
 * for any other value.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.SuccessCallback;

class OrientationListener implements SuccessCallback<Integer> {

    final SettingsFragment fragment;


    OrientationListener(final SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Integer orientation) {
        if (fragment.isAdded() && (fragment.orientationPreference != null)) {
            String[] ids = fragment.getActivity().getResources().getStringArray(R.array.prefs_device_orientation_values);
            String[] values = fragment.getActivity().getResources().getStringArray(R.array.prefs_device_orientation_entries);
            // The orientation is used directly as an array index, e.g. 1 selects the second entry
            // of the values array; the entries array is only checked for null.
            fragment.orientationPreference.setValue(ids[orientation]);
            if ((ids != null) && (values != null)) {
                if (orientation == 0) {
                    fragment.orientationPreference.setTitle(String.format(fragment.getString(R.string.prefs_device_left_wrist)));
                } else {
                    fragment.orientationPreference.setTitle(String.format(fragment.getString(R.string.prefs_device_right_wrist)));
                }
            }
        }
    }

}
