/*
 * Shows a fresh MasterFuelInfoDialog through the fragment's manager on every click, using the same
 * tag onResume uses for its one-time display.
 */
package com.jalsalix.fb.profile;

import android.view.View;

class MasterFuelClickListener implements View.OnClickListener {
    final ProfileFragment fragment;

    MasterFuelClickListener(ProfileFragment frag) {
        fragment = frag;
    }

    @Override
    public void onClick(View v) {
        MasterFuelInfoDialog dialog = new MasterFuelInfoDialog();
        dialog.show(fragment.getFragmentManager(), "masterFuelInfoDialog");
    }
}
