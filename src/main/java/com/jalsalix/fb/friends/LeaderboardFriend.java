package com.jalsalix.fb.friends;

import android.text.format.Time;

/**
 * One leaderboard row: a friend, or the user, with the fuel totals of the four filter periods.
 */
class LeaderboardFriend
{
	final String  upmid;
	final String  firstName;
	final String  lastName;
	final String  profileUri;
	final boolean isMe;
	/**
	 * When the totals were last synced, in UTC.
	 */
	final Time    syncTime;
	final int     fuelToday;
	final int     fuelYesterday;
	final int     fuelThisWeek;
	final int     fuelLastWeek;

	LeaderboardFriend(final String upmid, final String firstName, final String lastName, final String profileUri,
					  final boolean isMe, final Time syncTime, final int fuelToday, final int fuelYesterday,
					  final int fuelThisWeek, final int fuelLastWeek)
	{
		this.upmid = upmid;
		this.firstName = firstName;
		this.lastName = lastName;
		this.profileUri = profileUri;
		this.isMe = isMe;
		this.syncTime = syncTime;
		this.fuelToday = fuelToday;
		this.fuelYesterday = fuelYesterday;
		this.fuelThisWeek = fuelThisWeek;
		this.fuelLastWeek = fuelLastWeek;
	}
}
