/*
 * Shifts spanned text vertically by adding shiftRatio times the paint's ascent to its baseline
 * shift, doing it identically while measuring and while drawing so the space laid out matches what
 * is drawn.
 */
package galralio;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/**
 * Allows for separation between a span of text and the underlying baseline.
 */
public class BaselineShiftSpan extends MetricAffectingSpan {
    private double shiftRatio = 0.5;

    public BaselineShiftSpan() {
    }

    public BaselineShiftSpan(double ratio) {
        shiftRatio = ratio;
    }

    @Override
    public void updateDrawState(TextPaint tp) {
        tp.baselineShift += (int) (tp.ascent() * shiftRatio);
    }

    @Override
    public void updateMeasureState(TextPaint tp) {
        tp.baselineShift += (int) (tp.ascent() * shiftRatio);
    }
}
