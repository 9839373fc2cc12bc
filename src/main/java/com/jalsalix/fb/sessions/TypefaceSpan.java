package com.jalsalix.fb.sessions;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import galralio.FontLoader;

/**
 * Span that applies the app's typeface to the text it covers.
 */
class TypefaceSpan extends MetricAffectingSpan {

    /** Reference to the containing fragment. */
    final SessionListFragment owner;

    TypefaceSpan(SessionListFragment owner) {
        this.owner = owner;
    }

    /**
     * Measuring and drawing set the same typeface, so measured width matches the drawn text. The
     * fragment must be attached for getActivity().
     */
    @Override
    public void updateMeasureState(TextPaint p) {
        p.setTypeface(FontLoader.getTypeface(owner.getActivity()));
    }

    @Override
    public void updateDrawState(TextPaint p) {
        p.setTypeface(FontLoader.getTypeface(owner.getActivity()));
    }
}
