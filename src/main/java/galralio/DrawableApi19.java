/*
 * Each method forwards to the same-named Drawable method, so it may run only where that method
 * exists.
 */
package galralio;

import android.graphics.drawable.Drawable;

/**
 * The API 19 drawable calls that DrawableCompat uses.
 */
class DrawableApi19 {

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        drawable.setAutoMirrored(mirrored);
    }

    public static boolean isAutoMirrored(Drawable drawable) {
        return drawable.isAutoMirrored();
    }
}
