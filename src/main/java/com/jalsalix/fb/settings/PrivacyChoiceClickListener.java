/*
 * Dialog button listener that holds one privacy choice fixed when it is built; a click uploads
 * that stored choice through the preference, whatever button index the dialog reports.
 */
package com.jalsalix.fb.settings;

import android.content.DialogInterface;

class PrivacyChoiceClickListener implements DialogInterface.OnClickListener {
    final PrivacyPreference preference;
    final int choice;

    PrivacyChoiceClickListener(PrivacyPreference preference, int choice) {
        this.preference = preference;
        this.choice = choice;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        preference.uploadPrivacySetting(choice);
    }
}
