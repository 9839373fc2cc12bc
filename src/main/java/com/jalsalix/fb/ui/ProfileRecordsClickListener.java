/*
 * Turns clicks on the five record rows of a profile records view into listener callbacks. Each row
 * id maps to a fixed slot in recordDates, from best day at 0 to best seven days at 4. A row whose
 * slot is null does nothing.
 */
package com.jalsalix.fb.ui;

import android.view.View;

import com.jalsalix.fb.R;

class ProfileRecordsClickListener implements View.OnClickListener {
	final ProfileRecordsListView recordsView;

	ProfileRecordsClickListener(ProfileRecordsListView recordsView) {
		this.recordsView = recordsView;
	}

	@Override
	public void onClick(View view) {
		if (recordsView.listener == null) {
			return;
		}

		switch (view.getId()) {
			case R.id.bestDay:
				if (recordsView.recordDates[0] != null) {
					// The stored date is converted with the view's parseTime before it is handed
					// to the listener.
					recordsView.listener.onBestDayClicked(recordsView.parseTime(recordsView.recordDates[0]));
				}
				break;
			case R.id.bestWeek:
				if (recordsView.recordDates[1] != null) {
					recordsView.listener.onBestWeekClicked(recordsView.parseTime(recordsView.recordDates[1]));
				}
				break;
			case R.id.bestMonth:
				if (recordsView.recordDates[2] != null) {
					recordsView.listener.onBestMonthClicked(recordsView.parseTime(recordsView.recordDates[2]));
				}
				break;
			case R.id.longestStreak:
				if (recordsView.recordDates[3] != null) {
					recordsView.listener.onLongestStreakClicked(recordsView.parseTime(recordsView.recordDates[3]));
				}
				break;
			// Only checks that slot 4 is set; this callback takes no time argument.
			case R.id.bestSevenDays:
				if (recordsView.recordDates[4] != null) {
					recordsView.listener.onBestSevenDaysClicked();
				}
				break;
		}
	}
}
