/*
 * Toolbar navigation click handler that slides the drawer open from the start edge; setupDrawer
 * installs it only when drawerLayout is non-null.
 */
package com.jalsalix.fb;

import android.support.v4.view.GravityCompat;
import android.view.View;

class DrawerButtonClickListener implements View.OnClickListener {
    final DrawerActivity activity;
    DrawerButtonClickListener(DrawerActivity activity) {
        this.activity = activity;
    }
    @Override
    public void onClick(View view) {
        activity.drawerLayout.openDrawer(GravityCompat.START);
    }
}
