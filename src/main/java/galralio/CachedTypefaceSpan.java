package galralio;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.util.LruCache;

/**
 * Replace the default {@link android.text.style.TypefaceSpan}
 */
public class CachedTypefaceSpan extends MetricAffectingSpan {
    private Typeface typeface;

    /**
     * The cache is shared by all spans and keyed by asset filename. Each font file is loaded once
     * while it stays among the three most recently used.
     */
    private static LruCache<String, Typeface> typefaceCache = new LruCache<String, Typeface>(3);

    /**
     * Load the {@link android.graphics.Typeface} and apply to any text styled with this span
     *
     * @param context used to load the asset
     * @param typefaceName filename of the {@link android.graphics.Typeface}
     */
    public CachedTypefaceSpan(Context context, String typefaceName) {
        typeface = typefaceCache.get(typefaceName);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), typefaceName);
            typefaceCache.put(typefaceName, typeface);
        }
    }

    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(typeface);
        // The subpixel flag is set for both measuring and drawing, so measured widths match the
        // drawn text.
        p.setFlags(p.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.setTypeface(typeface);
        tp.setFlags(tp.getFlags() | Paint.SUBPIXEL_TEXT_FLAG);
    }
}
