/*
 * Copies R resource ids for the rate-app dialog into named constants; RateAppDialogFragment reads
 * the layout, theme and button ids from here.
 */
package galralio;

import com.jalsalix.fb.R;

/**
 * Resource IDs for the rate app dialog
 */
public final class ResourceIds {

    public static final class LayoutIds{
        /**
         * The layout that RateAppDialogFragment inflates in onCreateView.
         */
        public static final int rate_app_dialog= R.layout.rate_app_dialog;
    }

    public static final class StyleIds{
        /**
         * The theme passed to the Dialog in onCreateDialog.
         */
        public static final int RateAppDialogTheme = R.style.RateAppDialogTheme;
        public static final int RateAppDialogTheme_Window = R.style.RateAppDialogTheme_Window;
    }

    public static final class ViewIds {
        /**
         * The buttons wired to DismissClickListener and RateAppClickListener.
         */
        public static final int rate_app_cancel = R.id.rate_app_cancel;
        public static final int rate_app_ok = R.id.rate_app_ok;
    }
}
