/*
 * Produces a translucent blurred snapshot of a view through one shared instance. setSource stores
 * a weak reference to the view and the output size. blur then draws the view's drawing cache into
 * a bitmap of that size, blurs it with the RenderScript intrinsic and returns it as a drawable
 * with low alpha. If setSource has not been called, or the view is gone, blur returns null.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.view.View;

import java.lang.ref.WeakReference;

public class BlurHelper {
	private View view;
	private WeakReference<View> viewRef;
	private Context context;
	private int width, height;

	private static float BLUR_RADIUS = 25f;
	private static int BLUR_ALPHA = 55;

	private static BlurHelper instance;
	private static final Object LOCK = new Object();

	/**
	 * Double-checked creation under LOCK. Only the application context is stored, so the singleton
	 * keeps no activity context.
	 */
	public static BlurHelper getInstance(Context context) {
		if (instance != null)
			return instance;

		synchronized (LOCK) {
			if (instance != null)
				return instance;

			instance = new BlurHelper(context.getApplicationContext());
			return instance;
		}
	}

	private BlurHelper(Context context) {
		this.context = context;
	}

	public void setSource(View view, int width, int height) {
		// Held weakly, so the shared instance does not keep the view alive.
		this.viewRef = new WeakReference<View>(view);
		this.height = height;
		this.width = width;
	}

	public BitmapDrawable blur(){
		BitmapDrawable bitmapDrawable = null;

		View view = viewRef == null ? null : viewRef.get();
		if (view == null || context == null)
			return null;

		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		view.setDrawingCacheEnabled(true);
		Bitmap orig = view.getDrawingCache();
		TypedArray styledAttributes = this.context.getTheme().obtainStyledAttributes(new int[]{android.R.attr.actionBarSize});
		// The snapshot is shifted down by the theme's action bar height, which falls back to 0 if
		// the attribute is unset.
		int actionBarHeight = (int) styledAttributes.getDimension(0, 0);
		styledAttributes.recycle();
		c.drawBitmap(orig, view.getLeft(), view.getTop() + actionBarHeight, null);
		view.setDrawingCacheEnabled(false);

		// Empty output bitmap with the same size and config, which the intrinsic fills.
		Bitmap bitmap = Bitmap.createBitmap(b.getWidth(), b.getHeight(), b.getConfig());

		RenderScript rs = RenderScript.create(this.context);
		final ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        Allocation tmpIn = Allocation.createFromBitmap(rs, b);
        Allocation tmpFiltered = Allocation.createFromBitmap(rs, bitmap);
		theIntrinsic.setRadius(BLUR_RADIUS);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpFiltered);
		tmpFiltered.copyTo(bitmap);
		bitmapDrawable = new BitmapDrawable(this.context.getResources(), bitmap);
		bitmapDrawable.setAlpha(BLUR_ALPHA);
		rs.destroy();
		return bitmapDrawable;
	}

}
