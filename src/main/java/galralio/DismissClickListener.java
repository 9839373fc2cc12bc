/*
 * Click handler that dismisses the RateAppDialogFragment it was built with; the dialog's cancel
 * button uses it.
 */
package galralio;

import android.view.View;

/**
 * Dismiss the dialog
 */
class DismissClickListener implements View.OnClickListener {

    final RateAppDialogFragment fragment;

    DismissClickListener(final RateAppDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        fragment.dismiss();
    }
}
