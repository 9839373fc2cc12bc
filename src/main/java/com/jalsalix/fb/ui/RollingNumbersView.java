package com.jalsalix.fb.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import com.jalsalix.fb.R;
import com.jalsalix.fb.AttrStyleables;

import galralio.Logger;
import galralio.FontLoader;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * RollingNumbersView implements the animated rolling numbers.
 * This can also render an unknown value placeholder.
 *
 */
public class RollingNumbersView extends View implements ValueAnimator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
    /**
     * This listener is used to receive events about the start of a
     * rolling number animation, its cancellation, and its completion.
     */
    public static interface RollingNumbersListener {
        public void onRollingStart();
        public void onRollingCancel();
        public void onRollingEnd();
    }

    /**
     * The log tag.
     */
    private static final String TAG = RollingNumbersView.class.getSimpleName();

    /**
     * The gradient colors used for the vertical fade view.
     */
    private static final int FADE_GRADIENT_COLORS[] = new int[] {0x00000000, 0xFFFFFFFF, 0xFFFFFFFF, 0x00000000};

    /**
     * The fuel icon to use for this view.
     */
    private Bitmap fuelIcon;

    /**
     * The current value for this view, -1 means unknown.
     */
    private int value = -1;

    /**
     * Marks that the layout must be recomputed before drawing.
     */
    private boolean needsRelayout = true;

    /**
     * The rendering offscreen bitmap and canvas, which
     * is used to perform the translucent "fade" effect.
     */
    private Bitmap offscreenBitmap;
    private Canvas offscreenCanvas;

    /**
     * A temporary clip rectangle.
     */
    private Rect clipRect = new Rect();

    /**
     * A reference to the display metrics.
     */
    private DisplayMetrics metrics;

    /**
     * The bitmaps for each digit 0-9, in a large and a small size.
     */
    private Bitmap[][] digitBitmaps;

    /**
     * The cached digit widths..
     */
    private int[] digitWidths;

    /**
     * The cached digit heights.
     */
    private int[] digitHeights;

    /**
     * The bitmap for the comma, used in large number layouts.
     */
    private Bitmap commaBitmap;

    /**
     * The cached comma width, needed for layout.
     */
    private int commaWidth;

    /**
     * The bitmap for the unknown placeholder.
     */
    private Bitmap unknownBitmap;

    /**
     * The number of pixels between digits.
     */
    private int digitSpacing;

    /**
     * The starting X coordinate for the leftmost digit.
     */
    private int startX;

    /**
     * The starting X coordinate for the unknown placeholder.
     */
    private int unknownX;

    /**
     * The top Y coordinate for digits.
     */
    private int baselineY;
    /**
     * Height of the visible band (digit height plus 20 px), and the top of the fuel icon.
     */
    private float clipHeight;
    private float iconY;

    /**
     * The paint instance used to draw on the offscreen
     * render canvas.
     */
    private Paint textPaint;

    /**
     * The mask for the translucent "fade" effect.
     */
    private Bitmap fadeMask;
    /**
     * Source rectangle for fadeMask, scaled into clipRect when compositing.
     */
    private Rect fadeRect;

    /**
     * The value animator and its current fraction.
     */
    private ValueAnimator animator;
    /**
     * Updated from the animator on every frame, in the range 0..1.
     */
    private float animationFraction;

    /**
     * The direction of the animation, 1 for counting down (or
     * equal) and 0 for counting up.
     */
    private int direction;

    /**
     * The digit counts of the start and the target value.
     */
    private int fromDigitCount;
    private int toDigitCount;

    /**
     * Used to keep track of the max number of digits.
     */
    private int maxDigitCount;

    /**
     *  The target value range is between [0...99999]
     */
    private int targetValue = -1;
    /**
     * Value at the start of the current roll; the per-column math interpolates from it.
     */
    private int fromValue;

    /**
     * A list of listeners that are listening for animation
     * state changes.
     */
    private List<WeakReference<RollingNumbersListener>> listeners;

    /**
     * Creates a RollingNumbersView view. The view will
     * use the default activity fuel icon for the cell.
     *
     * @param context The context this view is being used within.
     */
    public RollingNumbersView(Context context) {
        super(context);

        initFromAttributes(null);
    }

    public RollingNumbersView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initFromAttributes(attrs);
    }

    public RollingNumbersView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initFromAttributes(attrs);
    }

    public int getValue() {
        return value;
    }

    /**
     * Use this method to set the value of this View with
     * animation.
     *
     * @param newValue The integer value to render this view at.
     */
    public void setValue(int newValue) {
        animateValue(newValue, 0, true);
    }

    /**
     * Use this method to set the value of this View (to call
     * with possibly <b>no</b> animation).
     *
     * @param newValue The integer value to render this view at.
     * @param animate If {@code true} the value is anmiated. If {@code false}
     *                the value change is rendered immediately.
     */
    public void setValueAnimated(int newValue, boolean animate) {
        animateValue(newValue, 0, animate);
    }

    /**
     * Sets the unknown visual state.
     */
    public void setUnknown() {
        Logger.debug(TAG, "set values to unknown");
        // Passing false keeps the view from snapping to the old target before it is marked
        // unknown.
        cancelAnimation(false);

        value = -1;
        targetValue = -1;
        needsRelayout = true;
        invalidate();
    }

    /**
     * Cancels the presently executing animation.
     * @param snap Whether or not we should snap to the final value...
     */
    public void cancelAnimation(boolean snap) {
        // Captured before cancel(), because cancel stops the animator. Listeners hear of a cancel
        // only if a roll was actually running.
        boolean notify = animator.isRunning();

        // Cancel any previous animation
        if (notify && listeners != null) {
            // Notify that we canceled
            for (WeakReference<RollingNumbersListener> listener : listeners) {
                RollingNumbersListener real = listener.get();
                if (real != null) {
                    real.onRollingCancel();
                }
            }
        }

        animator.cancel();

        if (snap && this.value != this.targetValue) {
            // Ensure we snap to the current goal value...
            value = targetValue;
            invalidate();
        }
    }

    /**
     * Rolls and animates the digits to the new value, starting the
     * animation after startDelay. The animation is clipped and faded
     * so it has the sliding-over-translucent-window effect. Digits
     * that do not change stay in place.
     *
     * @param newValue The new value to animate to.
     * @param startDelay The delay animation that should start on the
     *                   new value (this can be 0).
     * @param animate If {@code true} then the rendered value is animated. If
     *                this is {@code false} then the rendered value just
     *                snaps to the new value.
     */
    public void animateValue(int newValue, long startDelay, boolean animate) {
        // Make sure the value is within a displayable range.
        if (newValue < 0) {
            // Clamped to at most five digits, which the comma layout and the two bitmap sizes are
            // built for.
            newValue = 0;
        } else if (newValue > 99999) {
            newValue = 99999;
        }

        if (!animate) {
            // No animation means snap to the target value
            animator.cancel();

            value = newValue;
            targetValue = newValue;
            int digitCount = countDigits(value);
            if (digitCount != this.fromDigitCount || digitCount != this.toDigitCount) {
                // Update the digit count cache and layout for the view
                needsRelayout = true;
            }

            // All three counts are equal, so the layout treats the value as static.
            fromDigitCount = toDigitCount = maxDigitCount = digitCount;
            invalidate();
            return;
        }

        if (newValue == this.value) {
            // Cannot animate from value to value
            return;
        }

        // Start from 0 when the current value is unknown
        boolean isUnknown = false;
        if (targetValue == -1 || value == -1) {
            // isUnknown forces a roll even to 0, so the placeholder is always replaced by digits.
            targetValue = value = 0;
            isUnknown = true;
        }

        if (targetValue == newValue && !isUnknown) {
            // Already rolling to this value
            invalidate();
            return;
        }

        // When running, cancel() also runs onAnimationEnd, which sets value to the previous target
        // and notifies onRollingEnd.
        boolean wasRunning = animator.isRunning();
        animator.cancel();

        if (wasRunning) {
            // Continue rolling from the position reached so far
            value = (int) Math.ceil(fromValue + (float)(targetValue - fromValue) * animationFraction);
        }

        targetValue = newValue;
        fromValue = value;
        // Equal values count as a count-down (1).
        direction = newValue <= value ? 1 : 0;

        int numDigits = countDigits(value);
        int targetCount = countDigits(targetValue);

        // The layout reserves room for the longer of the two values.
        maxDigitCount = numDigits > targetCount ? numDigits : targetCount;

        if (numDigits != this.fromDigitCount || targetCount != this.toDigitCount) {
            // Update the digit count cache and layout for the view
            needsRelayout = true;
        }

        this.fromDigitCount = numDigits;
        this.toDigitCount = targetCount;

        // Now animate it!
        animator.setDuration(3000);
        // Jumps over 100 decelerate harder (factor 2), so large rolls spend more time slowing
        // down.
        animator.setInterpolator(new DecelerateInterpolator(Math.abs(newValue - value) > 100 ? 2 : 1));

        if (startDelay > 0) {
            animator.setStartDelay(startDelay);
            invalidate();
        }

        animator.start();

        if (listeners == null) {
            return;
        }

        // Notify that we have started
        for (WeakReference<RollingNumbersListener> listener : listeners) {
            RollingNumbersListener real = listener.get();
            if (real != null) {
                real.onRollingStart();
            }
        }
    }

    /**
     * Initializes this view with the specified view attribute set.
     */
    private void initFromAttributes(AttributeSet attrs) {

        // Holds the text color (opaque black by default), applied with setColor below.
        int textSize = 0xFF000000;
        int largeTextSize = 96;
        int smallTextSize = 64;

        // Attribute indexes: 0 large size, 1 small size, 2 color, 3 digit spacing.
        TypedArray attr = getContext().obtainStyledAttributes(attrs, AttrStyleables.PickleViewStyleable.RollingNumbersView);
        if (attr != null) {
            largeTextSize = attr.getDimensionPixelSize(0, 96);
            smallTextSize = attr.getDimensionPixelSize(1, smallTextSize);
            textSize = attr.getColor(2, 0xFF000000);
            digitSpacing = attr.getDimensionPixelSize(3, 10);
            attr.recycle();
        } else {
            final float density = getResources().getDisplayMetrics().density;
            // The defaults are dp and are scaled here. At density 2 this gives 192 px, 128 px and
            // 20 px spacing; the int compound assignment truncates.
            largeTextSize *= density;
            smallTextSize *= density;
            digitSpacing = (int)(10f * density);
        }

        metrics = new DisplayMetrics();
        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTypeface(FontLoader.getTypeface(getContext()));
        textPaint.setColor(textSize);

        createDigitBitmaps(largeTextSize, smallTextSize);

        animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(this);
        animator.addListener(this);

        invalidate();
    }

    /**
     * Creates the bitmaps for textual digits, 0-9.
     *
     * The smaller bitmaps are used for rendering comma separated
     * numbers when there is a value with 5 digits.
     *
     * @param largeTextSize The large text size in pixels.
     * @param smallTextSize The small text size in pixels.
     */
    private void createDigitBitmaps(int largeTextSize, int smallTextSize) {

        // Row 0 holds large digits and row 1 small ones; row 1 is used for five-digit values that
        // carry a comma.
        digitBitmaps = new Bitmap[2][10];
        for (int i = 0; i < digitBitmaps.length; i++) {
            textPaint.setTextSize(i == 0 ? largeTextSize : smallTextSize);
            for (int j = 0; j < digitBitmaps[i].length; j++) {
                digitBitmaps[i][j] = renderDigit(j);
            }
        }

        // Now render the comma
        textPaint.setTextSize(smallTextSize);
        commaBitmap = renderText(",");
        commaWidth = commaBitmap.getWidth();

        // Now render the unknown placeholder
        textPaint.setTextSize(largeTextSize);
        unknownBitmap = renderText(getResources().getString(R.string.unknown));

        fuelIcon = BitmapFactory.decodeResource(getResources(), R.drawable.activity_icon_fuellogo_medium_white);

        digitWidths = new int[2];
        // The layout uses the width and height of "0" for every digit, so each column is that
        // size.
        digitWidths[0] = digitBitmaps[0][0].getWidth();
        digitWidths[1] = digitBitmaps[1][0].getWidth();

        digitHeights = new int[2];
        digitHeights[0] = digitBitmaps[0][0].getHeight();
        digitHeights[1] = digitBitmaps[1][0].getHeight();
    }

    /**
     * Renders a single digit as a bitmap.
     *
     * @param digit The digit to render.
     *
     * @return Returns the bitmap instance for the digit.
     */
    private Bitmap renderDigit(int digit) {
        return renderText(String.valueOf(digit));
    }

    /**
     * Renders the specified textual string using the text paint
     * instance to property sized bitmap.
     *
     * @param text The text to be converted to a font bitmap.
     *
     * @return Returns the bitmap that renders the specified text.
     */
    private Bitmap renderText(String text) {
        textPaint.setTextAlign(Paint.Align.LEFT);
        final int width = (int) Math.ceil(textPaint.measureText(text));
        // The bitmap is ascent + descent tall, e.g. ascent -74 and descent 19 give 93 px, with the
        // baseline drawn at 74 + 9 = 83.
        int ytop = (int) Math.ceil(Math.abs(textPaint.ascent()));
        final int ybot = (int) (textPaint.descent() + ytop);
        final Bitmap pixels = Bitmap.createBitmap(width, ybot, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pixels);
        canvas.drawText(text, 0, ytop + (int) (textPaint.descent() / 2), textPaint);
        return pixels;
    }

    /**
     * Draws the digit and any animation at its current state
     * to this view.
     *
     * @param canvas The canvas to draw to.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        boolean rollInProgress = animator != null && animator.isRunning();

        int currentValue = this.value;

        boolean largeLayout;
        if (rollInProgress) {
            // The value currently shown by the roll
            currentValue = (int) (fromValue - (fromValue - targetValue) * animationFraction);

            if (direction == 0) {
                largeLayout = toDigitCount >= 5;
            } else {
                // Can roll from 4 digit or 5+ digit total.
                int currentDigits = countDigits(currentValue);
                largeLayout = currentDigits >= 5;

                // Relayout when the digit count changes near the end
                // of a count down.
                if (currentValue < 50 && currentDigits != maxDigitCount)  {
                    maxDigitCount = currentDigits;
                    needsRelayout = true;
                }

                if (!needsRelayout && maxDigitCount == 5 && currentDigits < 5) {
                    // Force a relayout when dropping below five digits.
                    needsRelayout = true;
                }
            }
        } else {
            largeLayout = countDigits(value) >= 5;
        }

        if (needsRelayout) {
            // Compute the cell widths and offsets.
            needsRelayout = false;

            updateLayout();
        }

        if (value == -1) {
            // Draw the unknown placeholder
            for(int i = 0; i < 1; i++) {
                int x = unknownX + (1 - i - 1) * unknownBitmap.getWidth() + (1 - i - 1) * digitSpacing;
                canvas.drawBitmap(unknownBitmap, x, baselineY, textPaint);
            }
            return;
        }

        // Pick the digit bitmap size.
        int arrayIndex = (direction == 0 ? toDigitCount : maxDigitCount) == 5 ? 1 : 0;

        // The offscreen bitmap is cleared each frame. The paint is then reset so the CLEAR mode
        // does not affect the later draws.
        resetPaintForClear(textPaint, metrics);
        offscreenCanvas.drawRect(0, 0, getWidth(), getHeight(), textPaint);
        resetPaint(textPaint);

        final int clipTop = computeCenteredTop((int)clipHeight);
        clipRect.set(0, clipTop, getWidth(), clipTop + (int) clipHeight);
        // Limits the final blit to the band, so digits sliding in or out are hidden outside it.
        canvas.clipRect(clipRect);

        // Draw the fuel icon to the right of the digits.
        float x = startX + maxDigitCount * digitWidths[arrayIndex] + (maxDigitCount - 1) * digitSpacing;
        if (largeLayout) {
            // Klunky centering...
            x += commaWidth / 2;
        }

        offscreenCanvas.drawBitmap(fuelIcon, x, iconY, textPaint);

        if (largeLayout) {
            // The comma sits after the second digit from the left, e.g. 12,345; columns 0-2 shift
            // right and columns 3-4 shift left by half its width.
            x = startX + 2 * digitWidths[arrayIndex] + digitSpacing - commaWidth / 2;
            offscreenCanvas.drawBitmap(commaBitmap, x, baselineY, textPaint);
        }

        // Check the direction so we know how many textual
        // cells we need to render.

        for (int i = 0, divider = 1; i < (direction == 0 ? toDigitCount : fromDigitCount); divider *= 10, i++) {

            float underDeltaY = 0;
            boolean divisorChanged = true;
            int divisor = 0;

            if (rollInProgress) {
                // Compares the value truncated at this column. From 1234 to 1289, divider 100
                // gives 12 - 12 = 0 (static), and divider 10 gives 128 - 123 = 5 (rolls).
                final int deltaDigits = (targetValue / divider) - (fromValue / divider);
                if (deltaDigits == 0) {
                    // This column does not change, so there is no
                    // transition digit to draw.
                    divisor = (fromValue + deltaDigits) / divider;
                    divisorChanged = false;
                } else {
                    // Otherwise we have to figure out the
                    // transition digit.
                    if (direction == 0) {
                        // For example 123 + 5 * 0.3 = 124.5: the column shows 4, 5 comes in, and
                        // the fractional part 0.5 sets how far both have slid.
                        divisor = (int) (fromValue / divider + deltaDigits * animationFraction);
                        underDeltaY = fromValue / divider + deltaDigits * animationFraction - divisor;
                    } else {
                        // Counting down rounds up instead, so the outgoing digit is the higher one
                        // and underDeltaY is its distance above the exact position.
                        divisor = (int) Math.ceil(fromValue / divider + deltaDigits * animationFraction);
                        underDeltaY = (float)divisor - (fromValue / divider + deltaDigits * animationFraction);
                    }
                }
            } else {
                // Not rolling, show the current value
                divisor = value / divider;
            }

            Bitmap under = null;
            float underOffsetY = 0;
            if (rollInProgress && divisorChanged) {

                if (direction == 0) {
                    // Counting up, the next digit slides in from above.
                    under = digitBitmaps[arrayIndex][(divisor + 1) % 10];
                    // The incoming digit starts one digit height above and reaches the baseline as
                    // underDeltaY reaches 1.
                    underOffsetY = digitHeights[arrayIndex] - underDeltaY * digitHeights[arrayIndex];
                } else {
                    // Counting down, the previous digit slides in from below.
                    if (fromDigitCount == toDigitCount) {
                        under = digitBitmaps[arrayIndex][(divisor - 1) % 10];
                    } else if (i >= toDigitCount) {
                        // The target value has no digit in this column.
                        under = null;
                    } else {
                        // Clamped so a column that shrinks away during a count-down never indexes
                        // below 0.
                        int index = (divisor - 1);
                        if (index < 0) {
                            index = 0;
                        }

                        under = digitBitmaps[arrayIndex][index % 10];
                    }

                    // Mirror of the count-up case: the incoming digit starts one height below.
                    underOffsetY = -digitHeights[arrayIndex] + underDeltaY * digitHeights[arrayIndex];
                }
            }

            // divisor can carry the higher columns as well; % 10 picks this column's digit.
            Bitmap digit = digitBitmaps[arrayIndex][divisor % 10];

            // 0th column is LSB and the right-most column
            float digitX = startX + (maxDigitCount - i - 1) * digitWidths[arrayIndex] + (maxDigitCount - i - 1) * digitSpacing;
            if (largeLayout) {
                if (i < 3) {
                    // Digits right of the comma
                    digitX += commaWidth / 2;
                } else {
                    // Digits left of the comma
                    digitX -= commaWidth / 2;
                }
            }

            // Skip columns the target value doesn't have once the roll is complete.
            if (!rollInProgress || direction != 1 || i < toDigitCount || animationFraction < 1) {
                float tineY = digitHeights[arrayIndex] * underDeltaY;
                // Draw the actual textual digit, moving down when
                // counting up and up when counting down.
                offscreenCanvas.drawBitmap(digit, digitX, baselineY + (direction == 0 ? tineY : -tineY), textPaint);
            }

            if (rollInProgress && divisorChanged) {
                // Draw the incoming digit
                if (direction == 0) {
                    offscreenCanvas.drawBitmap(under, digitX, baselineY - underOffsetY, textPaint);
                } else if (under != null) {
                    offscreenCanvas.drawBitmap(under, digitX, baselineY - underOffsetY, textPaint);
                }
            }
        }

        if (rollInProgress) {
            setupAlphaCompositePaint(textPaint);
            // DST_IN keeps offscreen pixels only where the mask is opaque. The full-height mask is
            // scaled into the band, so height 200 and clipHeight 120 give a fade of about 12 px at
            // each edge.
            offscreenCanvas.drawBitmap(fadeMask, fadeRect, clipRect, textPaint);
            resetPaint(textPaint);
        }

        canvas.drawBitmap(offscreenBitmap, 0, 0, textPaint);
    }

    /**
     * Handles the size change event and ensures that the
     * offscreen canvas is the correct size.
     *
     * @param width The new size (width) for this view.
     * @param height The new size (height) for this view.
     * @param oldWidth The old size (width).
     * @param oldHeight The old size (height).
     */
    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // A new size changes the centering, so positions are recomputed on the next draw.
        needsRelayout = true;

        getDisplay().getMetrics(metrics);

        if (offscreenBitmap != null) {
            offscreenBitmap.recycle();
        }

        if (fadeMask != null) {
            fadeMask.recycle();
        }

        offscreenBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        offscreenCanvas = new Canvas(offscreenBitmap);

        final int clipWidth = width - this.getPaddingLeft() - this.getPaddingRight();

        // Create the translucent mask
        resetPaint(textPaint);
        // For example, height 200 gives 0.1: alpha ramps over the first and last 20 px and stays
        // opaque between.
        final float gradientChunk = 20f / height; // stops at 20 pixels
        final float[] gradientPos = new float[]{ 0, gradientChunk, 1 - gradientChunk, 1 };

        // The shader stays on textPaint until onDraw resets the paint for clearing.
        textPaint.setShader(new LinearGradient(0, 0, 0, height, FADE_GRADIENT_COLORS, gradientPos, Shader.TileMode.CLAMP));
        fadeMask = Bitmap.createBitmap(clipWidth, height, Bitmap.Config.ARGB_8888);
        fadeRect = new Rect(0, 0, clipWidth, height);

        Canvas canvas = new Canvas(fadeMask);
        canvas.drawRect(0, 0, clipWidth, height, textPaint);
    }

    /**
     * Counts the digits for the specified (positive or zero)
     * number.
     *
     * @param number The number to examine.
     *
     * @return Returns the digit length.
     */
    private int countDigits(int number) {
        int digits = 0;
        // do/while makes 0 count as one digit, e.g. 0 → 1 and 10000 → 5.
        do {
            digits++;
            number /= 10;
        } while (number > 0);

        return digits;
    }

    /**
     * Computes the layout for the bitmaps.
     */
    private void updateLayout() {
        // 4 digit means 0-9999
        // 5 digit means 10000+
        int digits = direction == 0 ? toDigitCount : maxDigitCount;
        int arrayIndex = digits == 5 ? 1 : 0;

        // Calculate starting positions
        Bitmap digit = digitBitmaps[arrayIndex][0];

        // The comma's width is reserved only for five-digit layouts.
        startX = computeStartX(digit, digits, digits == 5 ? commaBitmap : null);
        baselineY = computeTop(digit);
        unknownX = computeStartX(unknownBitmap, 1, null);

        // The extra 20 px leaves room for the faded edges.
        clipHeight = digit.getHeight() + 20;
        // The icon is placed 13% of a digit's height below the digit top.
        iconY = baselineY + digit.getHeight() * .13f;
    }

    /**
     * Computes the starting X coordinate, depending on whether
     * or not a comma will be drawn on the screen.
     *
     * @param digit The digit bitmap, used for computing the width.
     * @param digitCount the number of digits currently being
     *                   to this view.
     * @param commaBitmap If this is non-null, the comma bitmap to
     *                    use for layout.
     *
     * @return Returns the starting x coordinate, relative to the
     * left-edge of the view.
     */
    private int computeStartX(Bitmap digit, int digitCount, Bitmap commaBitmap) {
        // Find the width of the digits
        int imgWidth = digitCount * digit.getWidth();
        if (commaBitmap != null) {
            imgWidth += commaBitmap.getWidth();
        }

        // Remaining horizontal space after digits and spacing
        int extraSpace = (getWidth() - getPaddingLeft() - getPaddingRight()) - imgWidth - digitSpacing * (digitCount - 1);
        if (extraSpace < 0) {
            // We're too small, so layout using 0 extra room
            // here.
            extraSpace = 0;
        }

        // Center horizontally
        return extraSpace / 2;
    }

    /**
     * Computes the top digit Y coordinate for the digit. This
     * makes sure the bitmap is centered within the view.
     *
     * @param digit The digit bitmap.
     *
     * @return Returns the top baseline y for the digit.
     */
    private int computeTop(Bitmap digit) {
        return computeCenteredTop(digit.getHeight());
    }

    private int computeCenteredTop(int height) {
        // Make sure we have enough room for the text
        int y = ((getHeight() - getPaddingTop() - getPaddingBottom()) - height) / 2;
        // Clamped so content taller than the view is pinned to the top rather than drawn above it.
        if (y < 0) {
            y = 0;
        }

        return y;
    }

    /**
     * Resets the paint instance to the default settings.
     *
     * @param paint The paint object to reset.
     */
    private void resetPaint(Paint paint) {
        paint.reset();
        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Resets the paint instance to the default values for
     * rendering a transparent clip rectangle.
     *
     * @param paint The paint object to reset.
     */
    private void resetPaintForClear(Paint paint, DisplayMetrics metrics) {
        paint.reset();
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /**
     * Sets up the paint instance for compositing, where
     * the drawn content is masked by the fade mask.
     *
     * @param paint The paint object to setup.
     */
    private void setupAlphaCompositePaint(Paint paint) {
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    /**
     * Handles the update of the animation fraction and redraws
     * the view.
     *
     * @param animation The animation raising the update event.
     */
    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Reads the fraction, not the animated value, so the digit math always works in the range
        // 0..1.
        animationFraction = animator.getAnimatedFraction();
        invalidate();
    }

    /**
     * Handles the animation start event.
     *
     * @param animation The animation raising the start event.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        // no-op
    }

    /**
     * Handles the animation end event, and notifies the listener
     * that we have ended.
     *
     * @param animation The animation raising the stop event.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd();
        // Also runs after cancel(), so any cancelled roll leaves value at its target.
        value = targetValue;

        // Equal counts mark the value as static for the next draw.
        fromDigitCount = toDigitCount = countDigits(value);

        // Notify that we have ended
        if (listeners == null) {
            // If we can't notify, just return
            return;
        }

        for (WeakReference<RollingNumbersListener> listener : listeners) {
            RollingNumbersListener real = listener.get();
            if (real != null) {
                real.onRollingEnd();
            }
        }
    }

    /**
     * Handles the animation cancellation event.
     *
     * @param animation The animation canceled.
     */
    @Override
    public void onAnimationCancel(Animator animation) {
        // no-op
    }

    /**
     * Handles the animation repeat event.
     *
     * @param animation The animation repeating.
     */
    @Override
    public void onAnimationRepeat(Animator animation) {
        // no-op
    }

    /**
     * Sets the fuel icon for this rolling values.
     *
     * @param resourceId The icon resource id (a {@code drawable}).
     */
    public void setFuelIcon(int resourceId) {
        fuelIcon = BitmapFactory.decodeResource(getResources(), resourceId);
    }

    /**
     * Recycles the bitmaps when the view is detached from its
     * window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (offscreenBitmap != null && !offscreenBitmap.isRecycled()) {
            offscreenBitmap.recycle();
        }
        offscreenBitmap = null;

        // Each of the 10 digits is recycled in both sizes.
        for (int j = 0; j < digitBitmaps[0].length; j++) {
            for (int i = 0; i < digitBitmaps.length; i++) {
                digitBitmaps[i][j].recycle();
            }
        }
        digitBitmaps = null;

        if (fadeMask != null) {
            fadeMask.recycle();
        }
        fadeMask = null;

        if (commaBitmap != null) {
            commaBitmap.recycle();
        }
        commaBitmap = null;

        if (unknownBitmap != null) {
            unknownBitmap.recycle();
        }
        unknownBitmap = null;

        if (fadeRect != null) {
            fadeRect.setEmpty();
        }
        fadeRect = null;
    }
}
