package galralio;

import android.app.Fragment;

/**
 * The screen behind the debug menu item (id 42) of SessionsActivity. No menu adds that item, and
 * the screen holds no views of its own.
 */
public class DebugFragment extends Fragment {

    public static DebugFragment newInstance() {
        return new DebugFragment();
    }
}
