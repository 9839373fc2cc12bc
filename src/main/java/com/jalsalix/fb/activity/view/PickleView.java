package com.jalsalix.fb.activity.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.jalsalix.fb.AttrStyleables;
import com.jalsalix.fb.R;

/**
 * Draws a row of bars into a fixed-size area, with optional day labels underneath and an optional
 * stepped goal line. Nothing is drawn until data arrives through one of the set methods.
 */
public class PickleView extends View {
    private static final String LOG_TAG = PickleView.class.getSimpleName();

    // Design note:
    // PickleView is a dumb view designed around configuring and then providing its data.
    // At this time the only refresh mechanism is to just trigger the entire view set with the same data.

    private static final float[] levelThresholds = new float[] {1.0f, 0.5f};

    /**
     * Indexed by pickDrawable: 0 to 2 follow levelThresholds, and 3 is used when there is no goal
     * or no data.
     */
    private static final int[] weekBarDrawables =
            new int[] {
                    R.drawable.activity_week_graph_green,
                    R.drawable.activity_week_graph_yellow,
                    R.drawable.activity_week_graph_red,
                    R.drawable.activity_week_graph_blue
            };

    private static final int[] monthBarDrawables =
            new int[] {
                    R.drawable.activity_month_graph_green,
                    R.drawable.activity_month_graph_yellow,
                    R.drawable.activity_month_graph_red,
                    R.drawable.activity_month_nodata_bluedot
            };

    // modes passed to refresh and computeBars
    private static final class Scope {
        static final int WEEK = 1;
        static final int FUELSCORE = 2;
        static final int MONTH = 3;
    }

    public interface OnBarClickListener {
        public void onBarClicked(long tagValue);
    }

    OnBarClickListener clickListener = null;

    private boolean showGoalLine;
    private int textColor;
    private int textSize;
    private int goalLineColor;

    private float[] goalLinePoints;
    private int goalLineCount;

    private Bitmap bitmap;
    private Canvas canvas;
    private Paint paint;
    private float barWidth = 8f;

    private DisplayMetrics displayMetrics;
    /**
     * When true, onDraw clears the offscreen bitmap and redraws the labels into it. Every refresh
     * and reset sets it.
     */
    private boolean dirty = true;

    // scope of the last refresh, reused to rebuild the bars when the size changes
    private int lastScope = 0;

    // one computed bar: its bounds, its drawable and an optional label
    static class Bar {
        final Label  label; // create text label information and positioning
        final Rect   bounds;
        final int    drawableId;  // store the drawable for this bar

        public Bar(Rect bounds, int drawableId, Label label) {
            this.label = label;
            this.bounds = bounds;
            this.drawableId = drawableId;
        }
    }

    private static class Label {
        final String  text;
        final float   x, y;

        private Label(String text, float x, float y) {
            this.text = text;
            this.x = x;
            this.y = y;
        }
    }

    // raw data we need to display
    class FuelData {
        private int[] fuelValues;
        long[] ids;
        private SparseArray<String> labels;
        private int goalLevels[];
        private int goalValue;
        /**
         * fromGoal and toGoal are the levels just before the first slot and just after the last
         * one. The goal line joins them to the first and last daily levels.
         */
        private int fromGoal = 0;
        private int toGoal = 0;
        /**
         * Day indexes drawn green in month scope. -1 never matches a day, so no day is
         * highlighted.
         */
        private int highlightA = -1;
        private int highlightB = -1;

        private FuelData() {}

        boolean hasData() {
            return hasFuel() && hasGoals();
        }

        boolean hasFuel() {
            return fuelValues != null;
        }

        boolean hasGoals() {
            return goalValue > 0 && goalLevels != null && goalLevels.length > 0;
        }

        /**
         * ids, fromGoal and toGoal keep their values here. Only the fields shown are reset.
         */
        void clear() {
            fuelValues = null;
            labels = null;
            goalLevels = null;
            goalValue = 0;
            highlightA = -1;
            highlightB = -1;
        }
    }

    FuelData data = null;

    /**
     * bars is never null, so the draw and tap loops need no null check after a reset.
     */
    Bar[] bars = new Bar[0]; // start with no bars, clean way to draw after a reset

    // android
    private GestureDetector gestureDetector = null;
    private final GestureDetector.SimpleOnGestureListener gestureListener = new PickleGestureListener(this);
    private SparseArray<Drawable> drawableCache = new SparseArray<>();

    // construction and set up
    public PickleView(Context context) {
        super(context);
        init(context, null);
    }

    public PickleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public PickleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        displayMetrics = new DisplayMetrics();
        data = new FuelData();

        // Draw properties
        paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);

        // Init resources
        Resources resources = getResources();
        textColor = resources.getColor(R.color.text_blue_medium_light);
        textSize = resources.getDimensionPixelSize(R.dimen.activity_pickle_week_text);

        goalLineColor = getResources().getColor(R.color.activity_goal_line);

        gestureDetector = new GestureDetector(getContext(), gestureListener);

        if (attrs != null) {
            // Attribute indexes 0, 1 and 2 are read as bar width, goal line flag and text color,
            // so the styleable must list them in that order.
            TypedArray a = context.obtainStyledAttributes(attrs, AttrStyleables.PickleViewStyleable.PickleView);
            if (a != null) {
                barWidth = a.getDimensionPixelSize(0, 8);
                showGoalLine = a.getBoolean(1, true);
                textColor = a.getColor(2, textColor);
                a.recycle();
            }
        }
    }

    private void setupTextPaint(Paint paint) {
        paint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        paint.setColor(textColor);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(textSize);
    }

    private void setupGoalLinePaint(Paint paint) {
        paint.reset();
        paint.setColor(goalLineColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1 * displayMetrics.density);
    }

    // Called whenever size changes, eg. orientation change, layouts changing or setting added/removed
    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        if (!isInEditMode()) {
            // The density read here is used later for the 15dp label padding and the 1dp goal line
            // stroke.
            getDisplay().getMetrics(displayMetrics);
            if (bitmap != null)
                bitmap.recycle();
            // Labels are cached in this view-sized bitmap. Any earlier bitmap is recycled, because
            // each size change replaces it.
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            canvas = new Canvas(bitmap);
            refresh(lastScope);
        }
    }

    public void reset()
    {
        data.clear();
        dirty = true;
        bars = new Bar[0];
        goalLinePoints = null;
        invalidate();
    }

    // fill in with some generic data
    public void setPlaceholderCount(int barCount) {
        data.clear();
        data.fuelValues = new int[barCount];
        refresh(Scope.MONTH);
    }

    // the public interface for setting our data, it gets cached here and then refresh is called to break up and prepare the drawables
    public void setPickleClickListener(OnBarClickListener onBarClickListener) {
        clickListener = onBarClickListener;
    }

    public void setBarData(int[] fuel, long[] ids, SparseArray<String> labels) {
        data.fuelValues = fuel;
        data.ids = ids;
        data.labels = labels;
        // Bars are only built once both bar data and goal data are present, so setBarData and
        // setGoalData can be called in either order.
        refresh(Scope.WEEK);
    }

    public void setGoalData(int fromGoal, int goalValue, int[] goalLevels, int toGoal) {
        data.fromGoal = fromGoal;
        data.toGoal = toGoal;
        data.goalLevels = goalLevels;
        data.goalValue = goalValue;
        refresh(Scope.WEEK);
    }

    public void setSecondaryBarData(int[] fuel, long[] ids, SparseArray<String> labels) {
        data.fuelValues = fuel;
        data.ids = ids;
        data.labels = labels;
        refresh(Scope.FUELSCORE);
    }

    public void setSecondaryGoalData(int fromGoal, int goalValue, int[] goalLevels, int toGoal) {
        data.fromGoal = fromGoal;
        data.toGoal = toGoal;
        data.goalLevels = goalLevels;
        data.goalValue = goalValue;
        refresh(Scope.FUELSCORE);
    }

    /**
     * Month scope scales to the largest value, not to the goal. The empty label array means no
     * bottom padding is reserved.
     */
    public void setMonthData(int[] fuel, int stepfocusDayNum, int todayNum) {
        data.fuelValues = fuel;
        data.labels = new SparseArray<String>();
        data.highlightB = todayNum;
        data.highlightA = stepfocusDayNum;
        refresh(Scope.MONTH);
    }

    private void refresh(int scope) {
        lastScope = scope;
        if ((scope == Scope.WEEK || scope == Scope.FUELSCORE) && data.hasData()) {
            // The goal is never below the resource minimum. With a goal of 2000, the scale is
            // 4000, so 3000 fuel fills 75% of the usable height.
            computeBars(getGoalForScale() * 2, scope); // We scale the height to 2x goal.
        } else if (scope == Scope.MONTH && data.hasFuel()) {
            int maxFuel = getMaxFuel();
            computeBars(maxFuel, scope);
        }
        dirty = true;
        invalidate();
    }

    private int getGoalForScale() {
        return Math.max(data.goalValue, getResources().getInteger(R.integer.activity_daily_goal_line_min_value));
    }

    /**
     * Returns 0 for an empty array or when no value is positive. computeBars then draws every bar
     * at the minimum height.
     */
    private int getMaxFuel() {
        int fuelMax = 0;
        for (int i : data.fuelValues) {
            fuelMax = Math.max(fuelMax, i);
        }
        return fuelMax;
    }

    /**
     * Get the y coordinate mapped from the given data value.
     */
    public float yForValue(int value) {
        // Always subtracts 15dp and always uses the 2x goal scale, whatever the scope. With a
        // height of 215px and density 1, a value equal to the goal maps to y = 100.
        return (getHeight() - displayMetrics.density * 15) * (1f - value / (float) (getGoalForScale() * 2));
    }

    private void computeBars(int dataMax, int scope) {
        if (data.fuelValues != null) {
            // Reserve room (if needed) at the bottom to draw day labels:
            int lowerPadding = 0;
            if (data.labels != null && data.labels.size() > 0) {
                lowerPadding = (int)(15 * displayMetrics.density);
            }
            int count = data.fuelValues.length;
            float drawWidth = getWidth();
            int drawHeight = getHeight();
            float paddingHeight = drawHeight - lowerPadding;
            // barWidth is the gap between bars, and barSlotWidth is the width of each bar. With
            // width 700, 7 bars and a gap of 8, each bar is 92px wide and bars start at 4, 104,
            // 204 and so on.
            float barSlotWidth = (drawWidth - count * barWidth) / (count);

            // Calculate points for all the goal line segments, for the case we need daily measures
            // For example, if day 1 has a goal of 400, and day 2 has a goal of 500, and day 3 has a goal of 250, the lines look like:
            //            ___500___
            // ___400____|
            //           |_250_
            // A goal of 0 skips that day's slot.
            int yValue = (int) paddingHeight;
            if (data.hasGoals()) {
                float alternateBarWidth = Math.abs(barWidth);
                float alternateGoalBarWidth = (drawWidth - count * alternateBarWidth) / (count);
                // Each pass of the loop below adds at most 8 floats: one joining segment and one
                // flat segment. It runs goalLevels.length + 1 times, so the array cannot overflow.
                goalLinePoints = new float[(data.goalLevels.length + 2) * 8]; // (goalLevels.length + 2) maximum line segments between week day (including from end of last, and to beginning of first)
                goalLineCount = 0;
                float prevGoalBase = data.fromGoal * paddingHeight / dataMax;
                // Starting half a gap left of 0 makes the first joining segment span the gap in
                // front of the first bar.
                float barStart = -alternateBarWidth * .5f; // initial offset
                int prevGoalLevel = data.fromGoal;
                for (int i = 0; i < data.goalLevels.length + 1; i++) {
                    // The extra last pass uses toGoal and only adds a joining segment, never a
                    // flat one.
                    int goalValue = i < data.goalLevels.length ?  data.goalLevels[i] : data.toGoal;
                    if (goalValue > 0) // 0 is interpreted to mean skip ahead one day slot
                    {
                        final float goalTop = goalValue * paddingHeight / dataMax;
                        // A previous level of 0 means the previous slot was skipped, so no join is
                        // drawn from its stale base.
                        if (prevGoalLevel > 0 && prevGoalBase > 0) {
                            // connect the level of the previous slot to the level of this slot;
                            // skipped when there is no previous level (no starting goal, or a skipped day)
                            goalLinePoints[goalLineCount++] = barStart;
                            goalLinePoints[goalLineCount++] = yValue - prevGoalBase;
                            barStart += alternateBarWidth;
                            goalLinePoints[goalLineCount++] = barStart;
                            goalLinePoints[goalLineCount++] = yValue - goalTop;
                        } else {
                            // forward to this bar start
                            barStart += alternateBarWidth;
                        }

                        if (i < data.goalLevels.length) {
                            // create a horizontal line at this level from the start of this slot to its end
                            goalLinePoints[goalLineCount++] = barStart;
                            goalLinePoints[goalLineCount++] = yValue - goalTop;
                            prevGoalBase = goalTop;
                            barStart += alternateGoalBarWidth;
                            // end of this slot, the start position for the next segment
                            goalLinePoints[goalLineCount++] = barStart;
                            goalLinePoints[goalLineCount++] = yValue - goalTop;
                        }
                    }
                    else
                    {
                         // A skipped day moves past one gap and one slot. Setting prevGoalLevel to
                         // 0 below stops the next level from joining this one.
                         barStart += alternateBarWidth + alternateGoalBarWidth; // forward to next bar start
                    }
                    prevGoalLevel = goalValue;
                }
            }

            // Starting at half a gap leaves half a gap at each edge.
            float barStart       = .5f * barWidth; // map an offset in pixels to keep the bars centered in their slots;
            // The smallest bar is as tall as it is wide.
            int   minBarHeight   = (int) barSlotWidth;

            bars = new Bar[count];

            // build up bars and labels
            for (int i = 0; i < count; i++) {
                // A dataMax of 0 or less gives a height of 0, which the minimum height then
                // replaces.
                int barFuel = (int) (dataMax <= 0 ? 0 : (data.fuelValues[i] / (float) dataMax) * paddingHeight);
                // empty days and very small values are drawn at the minimum bar height
                if (data.fuelValues[i] == 0 || barFuel < minBarHeight)
                    barFuel = minBarHeight;
                // Calculate the drawable resource:
                int resourceId = 0;
                // Week and fuel score scopes read goalLevels[i], so goalLevels must have at least
                // as many entries as fuelValues. Month scope does not read it.
                if (scope == Scope.MONTH) {
                    resourceId = nikeFuelBreakdownDrawable(i); // in the month view we have a custom drawable and focus/selection tracking
                } else if (scope == Scope.WEEK || scope == Scope.FUELSCORE) {
                    if (scope == Scope.WEEK )
                        resourceId = weekDrawableId(data.fuelValues[i], data.goalLevels[i]);
                    else
                        resourceId = monthDrawableId(data.fuelValues[i], data.goalLevels[i]);
                }

                Rect bounds = new Rect((int) barStart, yValue - barFuel, (int) (barStart + barSlotWidth), yValue);
                int labelStart = (int) barStart;
                // apply any text data
                String labelText = data.labels != null ? data.labels.get(i, null) : null;
                Label label = null;
                if (labelText != null) {
                    setupTextPaint(paint);
                    float textWidth = paint.measureText(labelText);
                    // The label is centered under its bar, with its baseline on the bottom edge of
                    // the view, inside the 15dp band.
                    label = new Label(labelText, labelStart + (barSlotWidth/2f) - (textWidth/2f), drawHeight);
                }

                // with all of the pieces in place we can set up the bar
                bars[i] = new Bar(bounds, resourceId, label);

                // move to the next bar's start
                barStart += barWidth + barSlotWidth;
            }

            invalidate();
        }
    }

    private int weekDrawableId(int dayFuel, int dailyGoal) {
        return pickDrawable(dayFuel, dailyGoal, weekBarDrawables);
    }

    private int monthDrawableId(int dayFuel, int dailyGoal) {
        return pickDrawable(dayFuel, dailyGoal, monthBarDrawables);
    }

    private int pickDrawable(int dayFuel, int dailyGoal, int[] drawables) {
        int drawable;
        // Example: 1500 fuel against a 2000 goal is 0.75, which picks drawable 1.
        if (dailyGoal > 0 && dayFuel != -1) { // without a goal or without data (-1) the last drawable is used
            float fuelPercent = (float) dayFuel / (float) dailyGoal;
            if (fuelPercent >= levelThresholds[0]) {
                drawable = drawables[0];
            } else if (fuelPercent >= levelThresholds[1]) {
                drawable = drawables[1];
            } else {
                drawable = drawables[2];
            }
        } else {
            drawable = drawables[3];
        }
        return drawable;
    }

    private int nikeFuelBreakdownDrawable(int day) {
        int resourceId;
        if (day == data.highlightA || day == data.highlightB)
            resourceId = R.drawable.activity_month_nikefuelbreakdown_graph_green; // stepfocus
        else
            resourceId = R.drawable.activity_month_nikefuelbreakdown_graph_grey;
       return resourceId;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isInEditMode()) {
            // Fill with red in the layout editor
            canvas.drawColor(Color.RED);
        } else {
            // Labels are only redrawn into the bitmap after a data change. The goal line and bars
            // are drawn straight to the canvas every frame, on top of the bitmap, with bars drawn
            // last.
            if (dirty) { // redraw all the common stuff
                drawBackground();
                drawLabels();
                dirty = false;
            }
            canvas.drawBitmap(bitmap, 0, 0, null);
            if (showGoalLine) {
                drawGoalLine(canvas);
            }
            drawBars(canvas);
        }
    }

    private void drawBackground() {
        // Clear canvas (assuming transparent background!)
        Paint clearingPaint = new Paint();
        clearingPaint.reset();
        clearingPaint.setStyle(Paint.Style.FILL);
        clearingPaint.setAlpha(255);
        // CLEAR makes every pixel transparent, so labels from the previous data do not remain in
        // the reused bitmap.
        clearingPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRect(0, 0, getWidth(), getHeight(), clearingPaint);
    }

    private void drawLabels() {
        // Draw text labels
        setupTextPaint(paint);
        for (Bar bar : bars) {
            if (bar.label != null)
                canvas.drawText(bar.label.text, bar.label.x, bar.label.y, paint);
        }
    }

    private void drawGoalLine(Canvas canvas) {
        setupGoalLinePaint(paint);
        // goalLineCount only decides whether to draw. drawLines is given the whole array.
        if (goalLinePoints != null && goalLineCount > 0)
            canvas.drawLines(goalLinePoints, paint);
    }

    private void drawBars(Canvas canvas) {
        // Draw actual bar artwork
        for (Bar bar : bars) {
            Drawable barDrawable = getBarDrawable(bar.drawableId);
            // One Drawable instance is shared by every bar with the same resource, so its bounds
            // must be set right before each draw.
            barDrawable.setBounds(bar.bounds);
            barDrawable.draw(canvas);
        }
    }

    /**
     * One Drawable is cached per resource id for the life of the view.
     */
    Drawable getBarDrawable(int resourceId)
    {
        Drawable barDrawable = drawableCache.get(resourceId);
        if (barDrawable == null) {
            barDrawable = getResources().getDrawable(resourceId);
            drawableCache.append(resourceId, barDrawable);
        }
        return barDrawable;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the down event, which GestureDetector needs before it can confirm a
        // single tap.
        return true;
    }
}
