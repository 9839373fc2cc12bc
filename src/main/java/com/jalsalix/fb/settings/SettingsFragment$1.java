package com.jalsalix.fb.settings;

import java.util.ArrayList;

/**
 * A fixed list of two Facebook permission names, filled at construction.
 */
final class SettingsFragment$1 extends ArrayList<String> {
    SettingsFragment$1() {
        add("user_friends");
        add("public_profile");
    }
}
