/*
 * Gives version-independent access to Drawable features that later Android releases added. The
 * static initializer picks one DrawableCompatImpl per process from Build.VERSION.SDK_INT, and each
 * public static method forwards to it. Each implementation extends the one for the previous API
 * level, inheriting its behaviour and overriding only what its own level adds. The base
 * implementation does nothing and reports no auto-mirroring, so on older devices these calls have
 * no effect rather than failing.
 */
package galralio;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;

public class DrawableCompat {
    static final DrawableCompatImpl impl;

    /**
     * Used below SDK 11: each mutator is a no-op, so tint, hotspot, mirroring and state-reset
     * requests are dropped.
     */
    static class BaseImpl implements DrawableCompatImpl {
        BaseImpl() {
        }

        @Override // galralio.DrawableCompat.DrawableCompatImpl
        public void jumpToCurrentState(Drawable drawable) {
        }

        @Override // galralio.DrawableCompat.DrawableCompatImpl
        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
        }

        @Override // galralio.DrawableCompat.DrawableCompatImpl
        public boolean isAutoMirrored(Drawable drawable) {
            return false;
        }

        @Override // galralio.DrawableCompat.DrawableCompatImpl
        public void setHotspot(Drawable drawable, float x, float y) {
        }

        @Override // galralio.DrawableCompat.DrawableCompatImpl
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        }

        @Override // galralio.DrawableCompat.DrawableCompatImpl
        public void setTint(Drawable drawable, int tint) {
        }

        @Override // galralio.DrawableCompat.DrawableCompatImpl
        public void setTintList(Drawable drawable, ColorStateList tint) {
        }

        @Override // galralio.DrawableCompat.DrawableCompatImpl
        public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        }
    }

    /**
     * Used for SDK 11 to 18; adds only the state reset through DrawableUtils and inherits the rest
     * as no-ops.
     */
    static class Api11Impl extends BaseImpl {
        Api11Impl() {
        }

        @Override // galralio.DrawableCompat.BaseImpl, galralio.DrawableCompat.DrawableCompatImpl
        public void jumpToCurrentState(Drawable drawable) {
            DrawableUtils.resetState(drawable);
        }
    }

    /**
     * Used for SDK 19 and 20; adds auto-mirroring through DrawableApi19 while hotspot and tint
     * calls stay no-ops.
     */
    static class Api19Impl extends Api11Impl {
        Api19Impl() {
        }

        @Override // galralio.DrawableCompat.BaseImpl, galralio.DrawableCompat.DrawableCompatImpl
        public void setAutoMirrored(Drawable drawable, boolean mirrored) {
            DrawableApi19.setAutoMirrored(drawable, mirrored);
        }

        @Override // galralio.DrawableCompat.BaseImpl, galralio.DrawableCompat.DrawableCompatImpl
        public boolean isAutoMirrored(Drawable drawable) {
            return DrawableApi19.isAutoMirrored(drawable);
        }
    }

    /**
     * Used for SDK 21 and up; adds hotspot and tint calls through DrawableApi21 and inherits
     * mirroring and state reset from its parents.
     */
    static class Api21Impl extends Api19Impl {
        Api21Impl() {
        }

        @Override // galralio.DrawableCompat.BaseImpl, galralio.DrawableCompat.DrawableCompatImpl
        public void setHotspot(Drawable drawable, float x, float y) {
            DrawableApi21.setHotspot(drawable, x, y);
        }

        @Override // galralio.DrawableCompat.BaseImpl, galralio.DrawableCompat.DrawableCompatImpl
        public void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
            DrawableApi21.setHotspotBounds(drawable, left, top, right, bottom);
        }

        @Override // galralio.DrawableCompat.BaseImpl, galralio.DrawableCompat.DrawableCompatImpl
        public void setTint(Drawable drawable, int tint) {
            DrawableApi21.setTint(drawable, tint);
        }

        @Override // galralio.DrawableCompat.BaseImpl, galralio.DrawableCompat.DrawableCompatImpl
        public void setTintList(Drawable drawable, ColorStateList tint) {
            DrawableApi21.setTintList(drawable, tint);
        }

        @Override // galralio.DrawableCompat.BaseImpl, galralio.DrawableCompat.DrawableCompatImpl
        public void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
            DrawableApi21.setTintMode(drawable, tintMode);
        }
    }

    /**
     * Contract filled in per API level; a new feature needs an entry here, a fallback in BaseImpl
     * and an override at the level that supports it.
     */
    interface DrawableCompatImpl {
        void jumpToCurrentState(Drawable drawable);

        boolean isAutoMirrored(Drawable drawable);

        void setAutoMirrored(Drawable drawable, boolean mirrored);

        void setHotspot(Drawable drawable, float x, float y);

        void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom);

        void setTint(Drawable drawable, int tint);

        void setTintList(Drawable drawable, ColorStateList tint);

        void setTintMode(Drawable drawable, PorterDuff.Mode tintMode);
    }

    static {
        // Checked from the highest level down so the newest matching implementation wins; the
        // choice is fixed once the class is loaded.
        if (Build.VERSION.SDK_INT >= 21) {
            impl = new Api21Impl();
        } else if (Build.VERSION.SDK_INT >= 19) {
            impl = new Api19Impl();
        } else if (Build.VERSION.SDK_INT >= 11) {
            impl = new Api11Impl();
        } else {
            impl = new BaseImpl();
        }
    }

    /**
     * Every public method delegates to impl, so its effect depends only on the level chosen at
     * class load.
     */
    public static void jumpToCurrentState(Drawable drawable) {
        impl.jumpToCurrentState(drawable);
    }

    public static void setAutoMirrored(Drawable drawable, boolean mirrored) {
        impl.setAutoMirrored(drawable, mirrored);
    }

    /**
     * Returns false on devices below SDK 19.
     */
    public static boolean isAutoMirrored(Drawable drawable) {
        return impl.isAutoMirrored(drawable);
    }

    public static void setHotspot(Drawable drawable, float x, float y) {
        impl.setHotspot(drawable, x, y);
    }

    public static void setHotspotBounds(Drawable drawable, int left, int top, int right, int bottom) {
        impl.setHotspotBounds(drawable, left, top, right, bottom);
    }

    /**
     * Tint, tint list and tint mode have no effect on devices below SDK 21.
     */
    public static void setTint(Drawable drawable, int tint) {
        impl.setTint(drawable, tint);
    }

    public static void setTintList(Drawable drawable, ColorStateList tint) {
        impl.setTintList(drawable, tint);
    }

    public static void setTintMode(Drawable drawable, PorterDuff.Mode tintMode) {
        impl.setTintMode(drawable, tintMode);
    }
}
