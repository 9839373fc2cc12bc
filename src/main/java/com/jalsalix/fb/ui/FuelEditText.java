/*
 * An EditText that centers its text and draws the fuel mark bitmap just past the right end of that
 * text. A separate TextPaint takes the hint color, text size and typeface and is used to measure
 * the text and a digit, which places the logo. The logo is drawn before the normal text draws, so
 * the text paints over it wherever they overlap. Nothing is drawn for the logo when the text is
 * empty.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;

import com.jalsalix.fb.R;

import galralio.FontLoader;

/**
 * A centered EditText that draws the fuel mark after its text.
 */
public class FuelEditText extends EditText
{
    private static final String TAG = FuelEditText.class.getSimpleName();

    /**
     * This paint is used only to measure and to draw the bitmap. It follows the typeface through
     * setTypeface and keeps the text size read at construction.
     */
    private Paint textPaint = new TextPaint();
    private Rect textBounds = new Rect();
    private Rect clipBounds = new Rect();

    private Bitmap logoBitmap;

    public FuelEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        textPaint.setColor(getCurrentHintTextColor());
        textPaint.setTextSize(this.getTextSize());

        logoBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_fuelmark_large);

        setTypeface(FontLoader.getTypeface(context));

        this.setGravity(Gravity.CENTER);
    }

    @Override
    public void setTypeface(Typeface tf)
    {
        super.setTypeface(tf);

        // textPaint can be null here if this runs during the superclass constructor, because field
        // initializers run only after super() returns.
        if (textPaint != null)
        {
            textPaint.setTypeface(tf);
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        String text = getText().toString();

        if (logoBitmap != null && text.length() > 0)
        {
            // height of a digit, used to place the logo vertically
            textPaint.getTextBounds("9", 0, 1, textBounds);
            // Width of the whole text in the measuring paint; half of it added to the center gives
            // the text's right end.
            float width = textPaint.measureText(text);

            canvas.getClipBounds(clipBounds);

            // With the text centered, a 120 px wide text in a clip centered at 360 ends at 420,
            // which is where the logo's left side goes.
            int x = Math.round((width / 2) + clipBounds.centerX());
            // Subtracting a digit's height from the first line's baseline puts the logo's top
            // level with the top of the digits, and the +5 below moves it down a few pixels.
            int y = this.getLineBounds(0, null) - textBounds.height();

            canvas.drawBitmap(logoBitmap, x, y + 5, textPaint);
        }

        super.onDraw(canvas);
    }
}
