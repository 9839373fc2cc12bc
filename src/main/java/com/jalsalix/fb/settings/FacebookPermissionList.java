/*
 * Fixed list holding two Facebook permission names, added in this order at construction.
 */
package com.jalsalix.fb.settings;

import java.util.ArrayList;

final class FacebookPermissionList extends ArrayList<String> {
    FacebookPermissionList() {
        add("user_friends");
        add("public_profile");
    }
}
