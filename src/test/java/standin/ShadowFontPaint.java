package standin;

import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPaint;

/**
 * Host part: Robolectric's legacy graphics measure no font, so ascent and descent are 0 and a view
 * that sizes a bitmap by them gets an empty one. These give a font's usual proportions of the text
 * size instead.
 */
@Implements(Paint.class)
public class ShadowFontPaint extends ShadowPaint {
    @RealObject
    Paint paint;

    @Implementation
    protected float ascent() {
        return -0.93f * paint.getTextSize();
    }

    @Implementation
    protected float descent() {
        return 0.24f * paint.getTextSize();
    }
}
