/*
 * Holds the same two entries as FacebookPermissionList: user_friends, then public_profile.
 */
package com.jalsalix.fb.friends;

import java.util.ArrayList;

final class SearchPermissionList extends ArrayList<String>
{
    SearchPermissionList()
    {
        add("user_friends");
        add("public_profile");
    }
}
