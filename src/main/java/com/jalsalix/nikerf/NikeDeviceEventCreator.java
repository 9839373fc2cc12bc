/*
 * Android's Parcelable machinery calls this creator to unmarshal events; createFromParcel hands
 * the parcel to the event, whose reads must follow the order the fields were written.
 */
package com.jalsalix.nikerf;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Rebuilds NikeDeviceEvent through its package-private Parcel constructor.
 */
final class NikeDeviceEventCreator implements Parcelable.Creator<NikeDeviceEvent> {

	@Override
	public NikeDeviceEvent createFromParcel(Parcel parcel) {
		return new NikeDeviceEvent(parcel);
	}

	@Override
	public NikeDeviceEvent[] newArray(int size) {
		return new NikeDeviceEvent[size];
	}
}
