package galralio;

import android.app.Fragment;

/**
 * An interface that describes a way of launching fragments.
 */

public interface FragmentLauncher
{
    /**
     * Implementations show fragment under tag, using the given anim value.
     */
    void launchFragment(Fragment fragment, String tag, int anim);
}
