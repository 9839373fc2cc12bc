/*
 * Text view that takes a font file name from its TypefaceTextView styled attribute and loads that
 * font from the app's assets. Loaded typefaces are kept in a static map keyed by file name, so
 * views that name the same font share one Typeface object.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.jalsalix.fb.AttrStyleables;

import java.util.HashMap;
import java.util.Map;

public class TypefaceTextView extends TextView {

	/**
	 * Created lazily by the first constructor run and shared by all instances; entries are only
	 * ever added.
	 */
	private static Map<String, Typeface> fontCache;

	public TypefaceTextView(Context context) {
		this(context, null);
	}

	public TypefaceTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TypefaceTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Skipped in the layout editor, where the default typeface is kept.
		if (!isInEditMode()) {
			if (fontCache == null) {
				fontCache = new HashMap<String, Typeface>();
			}

			TypedArray styledAttributes = context.obtainStyledAttributes(attrs, AttrStyleables.PickleViewStyleable.TypefaceTextView);
			if (styledAttributes != null) {
				String fontName = styledAttributes.getString(0);
				if (fontName != null) {
					Typeface typeface;
					if (fontCache.containsKey(fontName)) {
						typeface = fontCache.get(fontName);
					} else {
						typeface = Typeface.createFromAsset(context.getAssets(), fontName);
						fontCache.put(fontName, typeface);
					}
					setTypeface(typeface);
				}
				styledAttributes.recycle();
			}
		}
	}
}
