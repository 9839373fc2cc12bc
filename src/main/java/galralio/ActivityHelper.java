/*
 * Gathers stateless static helpers the screens call directly. The title and number helpers return
 * new values for the caller to show, the keyboard helpers go through InputMethodManager, and both
 * dialog methods share one private builder whose dismiss listener fires however the dialog closes.
 */
package galralio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jalsalix.fb.R;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Small helpers that the screens share: titles, numbers, the keyboard, dialogs and toasts.
 */
public class ActivityHelper {

    /**
     * The title in the app's display font.
     */
    public static SpannableString styleTitle(CharSequence title, Context context) {
        SpannableString styled = new SpannableString(title);
        // The span runs from 0 to the full length, and the exclusive edges mean text later
        // inserted at either end is not restyled.
        styled.setSpan(new CachedTypefaceSpan(context, FontLoader.FONT_ASSET), 0, styled.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }

    /**
     * Fuel with the locale's grouping, e.g. 12,345.
     */
    public static String formatFuel(long fuel) {
        // A formatter is fetched on each call, so a locale change applies at once; 12345 gives
        // "12.345" under a German locale.
        return NumberFormat.getNumberInstance(Locale.getDefault()).format(fuel);
    }

    public static void showKeyboard(Activity activity, View view) {
        // The soft keyboard opens only for a focused view, so focus is requested first;
        // SHOW_IMPLICIT lets the system decline the request.
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideKeyboard(Activity activity, View view) {
        // Null is allowed because getCurrentFocus returns null when nothing has focus.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * An open drawer takes the focus, so the keyboard goes away.
     */
    public static void handleDrawerOpened(Activity activity, View drawerView) {
        hideKeyboard(activity, activity.getCurrentFocus());
    }

    public static void showNoNetworkMessage(Activity activity) {
        Toast.makeText(activity, R.string.no_network_connection, Toast.LENGTH_SHORT).show();
    }

    public static void showErrorDialog(Activity activity, DialogInterface.OnDismissListener dismissListener) {
        showDialog(activity, R.string.error_dialog_message, dismissListener);
    }

    public static void showPrivateDialog(Activity activity, DialogInterface.OnDismissListener dismissListener) {
        showDialog(activity, R.string.private_profile_dialog_message, dismissListener);
    }

    private static void showDialog(Activity activity, int message, DialogInterface.OnDismissListener dismissListener) {
        // A null click listener on OK still dismisses the dialog, which in turn runs
        // dismissListener.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
        // The dismiss listener also runs when the dialog is closed with back or by touching
        // outside it, not only on OK.
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    /**
     * The height of the action bar, so that a toast at the top shows below it.
     */
    public static int getToastYOffset(Context context) {
        TypedArray attrs = context.obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
        // Falls back to 0 when the theme does not define actionBarSize.
        int offset = attrs.getDimensionPixelSize(0, 0);
        // The TypedArray must be recycled once read, so the value is copied out first.
        attrs.recycle();
        return offset;
    }
}
