/*
 * Contract for a screen that can show a fragment under a tag and display a timed message.
 */
package com.jalsalix.fb;

import android.app.Fragment;

public interface FragmentHost {
    void showFragment(Fragment fragment, String tag);
    void showMessage(String message, int duration);
}
