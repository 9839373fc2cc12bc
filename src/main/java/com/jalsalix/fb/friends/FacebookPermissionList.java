/*
 * A mutable string list prefilled with user_friends, then public_profile.
 */
package com.jalsalix.fb.friends;

import java.util.ArrayList;

final class FacebookPermissionList extends ArrayList<String>
{
    FacebookPermissionList()
    {
        add("user_friends");
        add("public_profile");
    }
}
