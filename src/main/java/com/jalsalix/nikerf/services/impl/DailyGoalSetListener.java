/*
 * Each instance waits for the band's answer to one day's goal write. A failure is passed on and
 * stops the chain. At SUNDAY it reports success. Otherwise it makes a new instance for the next
 * DailyGoal constant and asks the service to set that day to the same fuel, so the caller's
 * listener hears once.
 */
package com.jalsalix.nikerf.services.impl;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.data.listener.BundleDataSignalListener;

// Sets the daily goals one day after another, from the given day through Sunday.
class DailyGoalSetListener extends BundleDataSignalListener {
	final UserSettingsService service;
	final BundleDataSignalListener listener;
	final int fuel;
	NikeConstants.DailyGoal day;
	
	DailyGoalSetListener(UserSettingsService service, NikeConstants.DailyGoal day, BundleDataSignalListener listener, int fuel) {
		this.service = service;
		this.listener = listener;
		this.fuel = fuel;
		this.day= day;
	}
	
	@Override
	public void onReceive(int result) {
		// A non-zero result goes to the caller unchanged, and no later day is written.
		if (result != 0) {
			listener.onReceive(result);
		} else if (day == NikeConstants.DailyGoal.SUNDAY){
			listener.onReceive(0);
		} else {
			// The next day comes from the enum's declaration order (ordinal + 1), not from a
			// calendar.
			int nextValue = day.ordinal() + 1;
			NikeConstants.DailyGoal[] goals = NikeConstants.DailyGoal.values();
		    NikeConstants.DailyGoal goal = goals[nextValue];
			BundleDataSignalListener wrapperListener= new DailyGoalSetListener(service, goal, listener, fuel);
			service.setDailyGoal(goal, fuel, wrapperListener);	
		}
	}
}
