package galralio;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the app's store page for a rating, then dismisses the dialog.
 */
class RateAppClickListener implements View.OnClickListener {

    final RateAppDialogFragment fragment;

    RateAppClickListener(final RateAppDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(final View v) {
        try {
            fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + fragment.getActivity().getPackageName())));
        } catch (ActivityNotFoundException e) {
            // No app can open the store page; just close the dialog.
        }
        fragment.dismiss();
    }
}
