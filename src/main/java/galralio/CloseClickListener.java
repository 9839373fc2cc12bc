/*
 * Close-button handler that removes its super-goal fragment in a fragment transaction, then tells
 * the fragment's listener the screen was dismissed.
 */
package galralio;

import android.view.View;

class CloseClickListener implements View.OnClickListener {

    final SuperGoalDialogFragment fragment;

    CloseClickListener(SuperGoalDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.getFragmentManager().beginTransaction()
                .remove(fragment)
                .commit();
        fragment.listener.onSuperGoalDismissed();
    }
}
