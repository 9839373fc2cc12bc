/*
 * Parcelable creator for NikeRecord: the generic methods forward to typed helpers, and the
 * NikeRecord constructor reads the parcel.
 */
package com.jalsalix.nikerf;

import android.os.Parcel;
import android.os.Parcelable;

final class NikeRecordCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parcel) {
		return(parseRecord(parcel));
	}

	@Override
	public Object[] newArray(int size) {
		return(newRecordArray(size));
	}
	
	public NikeRecord parseRecord(Parcel input) {
		return new NikeRecord(input);
	}
	
	public NikeRecord[] newRecordArray(int size) {
		return(new NikeRecord[size]);
	}
}
