package galralio;

import android.os.Bundle;

import com.jalsalix.fb.DrawerActivity;
import com.jalsalix.fb.R;

/**
 * Activity that uses the drawer menu
 */
public class ContentActivity extends DrawerActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // activity_base must contain main_content. The fragment is replaced on every create,
        // including after recreation.
        setContentView(R.layout.activity_base);
        // no base UI, switch to specific fragment
        getFragmentManager().beginTransaction().replace(
                R.id.main_content, new NotificationInvitesFragment()).commit();
    }

    /**
     * Fixed position of this screen in the drawer menu.
     */
    @Override
    protected int getNavigationItemPosition() {
        return 5;
    }
}
