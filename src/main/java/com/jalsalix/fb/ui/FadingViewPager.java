/*
 * A ViewPager that draws its pages into offscreen layers and then erases a gradient band along the
 * left, top and right edges, so content fades out toward those sides. The fade width comes from a
 * styled dimension attribute, and with a width of 0 it draws like a plain ViewPager. Three
 * saveLayer calls are made before the pages draw, three gradient rectangles are painted
 * afterwards, and restoreToCount unwinds all the layers at once.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

import com.jalsalix.fb.AttrStyleables;

/**
 * A ViewPager whose left, top and right edges fade out.
 */
public class FadingViewPager extends ViewPager
{
    /**
     * The gradient runs from fully opaque at 0 to fully transparent at 1, and the positions match
     * the colors one for one.
     */
    private static final float gradientPositions[] =
    { 0.0f, 0.2f, 0.4f, 0.6f, 0.8f, 1.0f };
    private static final int gradientColors[] =
            { 0xff000000, 0xf2000000, 0xcc000000, 0x33000000, 0x0c000000, 0x00000000 };

    private Matrix fadeMatrix;
    private Shader fadeShader;
    private Paint fadePaint;

    /**
     * Width in pixels of the faded band; it stays 0 for the single-argument constructor and in
     * edit mode.
     */
    int fadeWidth = 0;

    public FadingViewPager(Context context)
    {
        super(context);

        initPaints();
    }

    public FadingViewPager(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs)
    {
        // In the layout editor nothing is set up. fadeWidth stays 0, so draw never touches the
        // unset paint objects.
        if (!isInEditMode())
        {
            initPaints();
    
            TypedArray ta = context.obtainStyledAttributes(attrs, AttrStyleables.PickleViewStyleable.FadingViewPager);
    
            if (ta != null)
            {
                // The dimension at index 0 of the styleable is read, with 0 meaning no fade when
                // it is absent.
                fadeWidth = ta.getDimensionPixelSize(0, 0);
                ta.recycle();
            }
        }
    }

    private void initPaints()
    {
        fadePaint = new Paint();
        fadeMatrix = new Matrix();
        // The gradient is a unit-length vertical ramp along y from 0 to 1. Each edge rescales,
        // rotates and moves it with fadeMatrix before drawing.
        fadeShader = new LinearGradient(0.0f, 0.0f, 0.0f, 1.0f, gradientColors, gradientPositions, Shader.TileMode.CLAMP);

        fadePaint.setShader(fadeShader);
        // With DST_OUT, the pixels already drawn are erased in proportion to the gradient's alpha:
        // fully cleared at the edge and untouched once the gradient becomes transparent.
        fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
    }

    @Override
    public void draw(Canvas canvas)
    {
        if (fadeWidth > 0)
        {
            // All bounds are in scrolled content coordinates. width and height end up as the right
            // and bottom x/y coordinates, not sizes. For a 720 px wide pager with no padding
            // scrolled to 720, left is 720 and width is 1440.
            int left = getScrollX() + getPaddingLeft();
            int width = getRight() + left - getLeft();
            width -= getPaddingRight() + getPaddingLeft();
            int top = getScrollY() + getPaddingTop();
            int height = top + (getBottom() - getTop() - getPaddingBottom() - getPaddingTop());

            int saveCount = canvas.getSaveCount();

            // Each edge gets its own alpha layer, so the DST_OUT rectangles below erase only
            // pixels inside these layers.
            canvas.saveLayer(left, top, fadeWidth + left, height, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            canvas.saveLayer(left, top, width, fadeWidth + top, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
            canvas.saveLayer(width - fadeWidth, top, width, height, null, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);

            super.draw(canvas);

            // The top ramp is stretched to fadeWidth and placed at the top-left corner, so the
            // fade spans the whole top band.
            fadeMatrix.setScale(1.0f, fadeWidth * 1.0f);
            fadeMatrix.postTranslate(left, top);
            fadeShader.setLocalMatrix(fadeMatrix);
            canvas.drawRect(left, top, width, fadeWidth + top, fadePaint);

            // Rotating by -90 turns the ramp to run along +x from the left edge. With half the
            // scale, the fade covers fadeWidth/2, for example 20 px of a 40 px band, and CLAMP
            // leaves the rest of the band untouched.
            fadeMatrix.setScale(1.0f, fadeWidth * 0.5f);
            fadeMatrix.postRotate(-90);
            fadeMatrix.postTranslate(left, top);
            fadeShader.setLocalMatrix(fadeMatrix);
            canvas.drawRect(left, top, fadeWidth + left, height, fadePaint);

            // Rotating by 90 turns the ramp to run along -x from the right edge at width, again
            // covering half of fadeWidth.
            fadeMatrix.setScale(1.0f, fadeWidth * 0.5f);
            fadeMatrix.postRotate(90);
            fadeMatrix.postTranslate(width, top);
            fadeShader.setLocalMatrix(fadeMatrix);
            canvas.drawRect(width - fadeWidth, top, width, height, fadePaint);

            // This pops all three layers and draws them back onto the canvas.
            canvas.restoreToCount(saveCount);
        }
        else
        {
            super.draw(canvas);
        }
    }
}
