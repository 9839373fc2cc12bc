package galralio;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * Provides the user the ability to rate the app
 */

public class RateAppDialogFragment extends DialogFragment {

    /**
     * A bottom-anchored, full-width dialog offering to rate the app. Its layout comes from
     * ResourceIds.
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
            final Bundle savedInstanceState) {
        View v = inflater.inflate(ResourceIds.LayoutIds.rate_app_dialog, container);

        // Cancel dismisses the dialog, and OK goes to RateAppClickListener. Both listeners receive
        // this fragment.
        v.findViewById(ResourceIds.ViewIds.rate_app_cancel).setOnClickListener(new DismissClickListener(this));
        v.findViewById(ResourceIds.ViewIds.rate_app_ok).setOnClickListener(new RateAppClickListener(this));

        return v;
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), ResourceIds.StyleIds.RateAppDialogTheme);

        // full width, height wraps the content
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        Window window = dialog.getWindow();
        // Copying the window's current attributes first keeps the theme's other settings, so only
        // width and height change.
        params.copyFrom(window.getAttributes());
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(params);

        //Display the dialog at the bottom of the screen
        window.setGravity(Gravity.BOTTOM);
        // let touches outside the dialog reach the windows behind it
        window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        return dialog;
    }
}
