/*
 * Puts a new TodayFragment into main_content on create, and passes it the device connection when
 * one already exists. Drawer slot 1 is reported as this screen. The SessionControl methods always
 * report no running or paused session. launchFragment only changes the title.
 */
package galralio;

import android.app.Fragment;
import android.os.Bundle;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.R;
import com.jalsalix.fb.sessions.SessionControl;

public class TodayActivity extends DrawerActivity implements SessionControl, FragmentLauncher,
        SuperGoalDialogFragment.SuperGoalListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_today);

        final TodayFragment fragment = new TodayFragment();
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
        // deviceManager may be null here. DrawerActivity then hands it on once bound.
        if (deviceManager != null) {
            fragment.setDeviceConnection(deviceManager);
        }
    }

    @Override
    protected int getNavigationItemPosition() {
        // Drawer item index for this screen.
        return 1;
    }

    @Override
    public boolean isRunning() {
        // Always reports no running session.
        return false;
    }

    @Override
    public boolean isPaused() {
        // Always reports not paused.
        return false;
    }

    @Override
    public void stopSession() {

    }

    @Override
    public void launchFragment(Fragment fragment, String title, int anim) {
        // Only the title is used; the fragment and animation arguments are ignored.
        setTitle(title);
    }

    @Override
    public void onSuperGoalDismissed() {
        // Shows the action bar again once the super goal dialog closes.
        getSupportActionBar().show();
    }
}
