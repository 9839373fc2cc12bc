package com.jalsalix.fb.profile;

import com.jalsalix.fb.R;

/**
 * Explains the fuel milestones on the own profile.
 */
public class MasterFuelInfoDialog extends InfoDialog {

    public MasterFuelInfoDialog() {
        super(R.layout.master_fuel_info_dialog);
    }
}
