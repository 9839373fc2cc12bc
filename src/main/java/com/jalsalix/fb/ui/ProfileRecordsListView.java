/*
 * Profile records panel made of five ProfileRecordView cells: best day, best week, best month,
 * longest streak and best seven days. Each update method first gives its cell its label and off
 * icon. When an achievement is given, it then stores the achievement date in recordDates, switches
 * to the active icon and fills in the date text and the value. Dates arrive as RFC 3339 strings
 * and become display text through formatTime or formatWeekRange. setClickEnabled attaches one
 * shared click listener to all cells.
 */
package com.jalsalix.fb.ui;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.jalsalix.fb.R;

import galralio.ActivityHelper;
import galralio.Achievement;

public class ProfileRecordsListView extends LinearLayout {

    // Listeners

    public static interface RecordListener {
        public void onBestDayClicked(Time bestDay);
        public void onBestWeekClicked(Time bestWeek);
        public void onBestMonthClicked(Time bestMonth);
        public void onLongestStreakClicked(Time longestStreak);
        public void onBestSevenDaysClicked();
    }

    /**
     * Set by setRecordClickListener; nothing here checks it for null.
     */
    RecordListener listener;

    // Dates

    String[] recordDates = new String[5];

    // Widgets

    private ProfileRecordView bestDayView;
    private ProfileRecordView bestWeekView;
    private ProfileRecordView bestMonthView;
    private ProfileRecordView longestStreakView;
    private ProfileRecordView bestSevenDaysView;

    // Label for non-existing dates.

    private String unknownText;

    // Click listener

    private final View.OnClickListener clickListener = new ProfileRecordsClickListener(this);

    /**
     * The unknown label is loaded first. The five findViewById casts expect the inflated layout to
     * hold ProfileRecordView children under these ids.
     */
    public ProfileRecordsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUnknownLabel(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.profile_record_list, this);

        this.bestDayView = (ProfileRecordView) this.findViewById(R.id.bestDay);
        this.bestWeekView = (ProfileRecordView) this.findViewById(R.id.bestWeek);
        this.bestMonthView = (ProfileRecordView) this.findViewById(R.id.bestMonth);
        this.longestStreakView = (ProfileRecordView) this.findViewById(R.id.longestStreak);
        this.bestSevenDaysView = (ProfileRecordView) this.findViewById(R.id.bestSevenDays);
    }

    /**
     * Loads only the fallback label; no layout is inflated and no record cells are looked up on
     * this path.
     */
    public ProfileRecordsListView(Context context) {
        super(context);
        initUnknownLabel(context);
    }

    public void setRecordClickListener(ProfileRecordsListView.RecordListener listener) {
        this.listener = listener;
    }

    public void updateBestDay(Achievement bestDayAchievement, Context context) {
        this.bestDayView.setAchievmentName(context.getResources()
                .getString(R.string.profile_record_best_day));

        // The off icon is set unconditionally, so a null achievement leaves the cell labelled but
        // inactive; the branch below replaces it.
        this.bestDayView.setAchievementIcon(R.drawable.icon_best_day_off);

        if (bestDayAchievement != null) {
            // Slot 0 of recordDates is best day. The other updates use 1 for week, 2 for month and
            // 3 for streak, and setBestSevenDaysView stores an empty string in 4.
            this.recordDates[0] = bestDayAchievement.dateAchieved;
            this.bestDayView.setAchievementIcon(R.drawable.ic_best_day);
            this.bestDayView.setTimeEarned(formatBestDayDate(bestDayAchievement.dateAchieved));
            this.bestDayView.setValue(ActivityHelper.formatFuel(bestDayAchievement.value));
            this.bestDayView.showFuelLogo();
        }
    }

    public void updateBestWeek(Achievement bestWeekAchievement, Context context) {
        this.bestWeekView.setAchievmentName(context.getResources()
                .getString(R.string.profile_record_best_week));

        this.bestWeekView.setAchievementIcon(R.drawable.icon_best_week_off);

        if (bestWeekAchievement != null) {
            this.recordDates[1] = bestWeekAchievement.dateAchieved;
            this.bestWeekView.setAchievementIcon(R.drawable.ic_best_week);
            // A best week is shown as a seven-day range starting at its achievement date.
            this.bestWeekView.setTimeEarned(formatWeekRange(
                    bestWeekAchievement.dateAchieved, 7, context));
            this.bestWeekView.setValue(ActivityHelper.formatFuel(bestWeekAchievement.value));
            this.bestWeekView.showFuelLogo();
        }

    }

    public void updateBestMonth(Achievement bestMonthAchievement, Context context) {
        this.bestMonthView.setAchievmentName(context.getResources()
                .getString(R.string.profile_record_best_month));

        this.bestMonthView.setAchievementIcon(R.drawable.icon_best_month_off);

        if (bestMonthAchievement != null) {
            this.recordDates[2] = bestMonthAchievement.dateAchieved;
            this.bestMonthView.setAchievementIcon(R.drawable.ic_best_month);
            this.bestMonthView.setTimeEarned(formatBestMonth(bestMonthAchievement.dateAchieved));
            this.bestMonthView.setValue(ActivityHelper.formatFuel(
                    bestMonthAchievement.value));
            this.bestMonthView.showFuelLogo();
        }

    }

    public void updateLongestStreak(Achievement longestStreakAchievement, Context context) {
        this.longestStreakView.setAchievmentName(context.getResources()
                .getString(R.string.profile_record_longest_streak));

        this.longestStreakView.setAchievementIcon(R.drawable.icon_longest_streak_off);
        // Unlike the other cells, the streak cell is disabled until a streak is present; it is
        // re-enabled below.
        this.longestStreakView.setEnabled(false);

        if (longestStreakAchievement != null) {
            this.recordDates[3] = longestStreakAchievement.dateAchieved;
            this.longestStreakView.setAchievementIcon(R.drawable.ic_longest_streak);
            // The streak's value is its length in days, so it also sets the range width: a
            // five-day streak gives a range of five days from its start date.
            this.longestStreakView.setTimeEarned(formatWeekRange(
                    longestStreakAchievement.dateAchieved,
                    longestStreakAchievement.value, context));

            // getQuantityString picks the plural form for the count, and String.format then
            // substitutes that same count into it, so counts of 1 and 5 may select different
            // wordings.
            CharSequence textToShow = String.format(context.getResources().
                    getQuantityString(R.plurals.profile_day, longestStreakAchievement.value),
                    longestStreakAchievement.value);

            this.longestStreakView.setValue(textToShow.toString());
            this.longestStreakView.setEnabled(true);
        }

    }

    public void setBestSevenDaysView(Context context) {
        this.recordDates[4] = "";
        this.bestSevenDaysView.setAchievmentName(context.getResources().
                getString(R.string.profile_record_best_days_of_week));
        this.bestSevenDaysView.setAchievementIcon(R.drawable.icon_best_days_of_week);
        this.bestSevenDaysView.setTimeEarned(context.getResources()
                .getString(R.string.profile_record_view_best_days_of_week));
    }

    private void initUnknownLabel(Context context) {
        this.unknownText = context.getResources().getString(R.string.unknown);
    }

    /**
     * True attaches the shared listener to all five cells, which in Android also makes them
     * clickable. False only marks them not clickable.
     */
    public void setClickEnabled(boolean clickable) {
        if (clickable) {
            this.bestDayView.setOnClickListener(this.clickListener);
            this.bestWeekView.setOnClickListener(this.clickListener);
            this.bestMonthView.setOnClickListener(this.clickListener);
            this.longestStreakView.setOnClickListener(this.clickListener);
            this.bestSevenDaysView.setOnClickListener(this.clickListener);
        }
        else {
            this.bestDayView.setClickable(false);
            this.bestWeekView.setClickable(false);
            this.bestMonthView.setClickable(false);
            this.longestStreakView.setClickable(false);
            this.bestSevenDaysView.setClickable(false);
        }
    }

    private String formatBestDayDate(String bestDayDate) {
        return formatTime(bestDayDate, R.string.profile_best_day_date_format);
    }

    private String formatBestMonth(String bestMonth) {
        return formatTime(bestMonth, R.string.profile_best_month_format);
    }

    /**
     * Parses the RFC 3339 string, normalizes it and formats it with the pattern stored under
     * stringId. The unknown label is used only when getResources returns null.
     */
    private String formatTime(String time, int stringId) {
        Time value = parseTime(time);
        value.normalize(true);

        Resources resources = this.getResources();
        String formatted;
        if (resources != null) {
            formatted = value.format(resources.getString(stringId));
        } else {
            formatted = unknownText;
        }

        return formatted;
    }

    final Time parseTime(String time) {
        Time value = new Time();
        // parse3339 throws a TimeFormatException for text it cannot parse, and that exception
        // propagates to the update methods.
        value.parse3339(time);
        return value;
    }

    private String formatWeekRange(String weekStarting, int days, Context context) {
        Time startTime = parseTime(weekStarting);
        // Start of the range in epoch milliseconds, taken before monthDay is shifted below.
        long beginTimeOfRange = startTime.toMillis(true);

        // The range ends at the midnight after its last day, which formatDateRange leaves out.
        // toMillis accepts a monthDay past the month's end and rolls it into the next month.
        startTime.monthDay = startTime.monthDay + days;
        Time endTime = new Time();
        // endTime is built from the shifted millis, so its fields are in range: day 28 of a 31-day
        // month plus 7 gives monthDay 35, which endTime holds as day 4 of the next month.
        endTime.set(startTime.toMillis(true));

        int formatFlags; // Display date differently depending on whether the month changes
        // Crossing into another month selects abbreviated month names; a range inside one month
        // shows the year instead.
        if (startTime.month != endTime.month) {
            formatFlags = DateUtils.FORMAT_ABBREV_MONTH;
        } else {
            formatFlags = DateUtils.FORMAT_SHOW_YEAR;
        }
        return DateUtils.formatDateRange(context, beginTimeOfRange, endTime.toMillis(true),
                formatFlags);
    }
}
