package galralio;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;

/**
 * Loads the app's display font from the assets once per process.
 */
public class FontLoader {

    static final String FONT_ASSET = "fonts/condensed_bold.ttf";

    private static Typeface typeface;

    public static synchronized Typeface getTypeface(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
        }
        return typeface;
    }

    /**
     * The text in the display font once a screen has loaded it, else the plain text.
     */
    public static CharSequence styleText(String text) {
        if (typeface == null) {
            return text;
        }
        SpannableString styled = new SpannableString(text);
        styled.setSpan(new TypefaceSpan(typeface), 0, styled.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return styled;
    }
}
