/*
 * Success callback for the band color request: once the fragment is attached and its device header
 * preference exists, it maps the returned integer color code to one of the header's icon
 * drawables.
 */
package com.jalsalix.fb.settings;

import com.jalsalix.fb.R;
import com.jalsalix.fuel.device.SuccessCallback;

class BandColorListener implements SuccessCallback<Integer> {
    final SettingsFragment fragment;

    BandColorListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Integer integer) {
        // A reply that arrives after the fragment is detached, or before the header preference is
        // set, changes nothing.
        if (fragment.isAdded() && (fragment.deviceHeaderPreference != null)) {
            // Pick the device icon matching the band color code
            switch (integer) {
                case 0:
                    fragment.deviceHeaderPreference.setIcon(R.drawable.association_galralio_med_black);
                    break;
                case 10:
                    fragment.deviceHeaderPreference.setIcon(R.drawable.association_galralio_med_gold);
                    break;
                case 5:
                    fragment.deviceHeaderPreference.setIcon(R.drawable.association_galralio_med_volt);
                    break;
                case 8:
                    fragment.deviceHeaderPreference.setIcon(R.drawable.association_galralio_med_crimson);
                    break;
                case 7:
                    fragment.deviceHeaderPreference.setIcon(R.drawable.association_galralio_med_pink);
                    break;
                // Code 0 and any code without its own case, e.g. 3, both get the black icon, so an
                // unknown color still shows an icon.
                default:
                    fragment.deviceHeaderPreference.setIcon(R.drawable.association_galralio_med_black);
                    break;
            }
        }
    }
}
