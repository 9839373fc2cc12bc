/*
 * Parcelable creator for NikeCoachingSegment: the generic interface methods forward to typed
 * helpers, one building a segment from the Parcel and one allocating a typed array.
 */
package com.jalsalix.nikerf;

import android.os.Parcel;
import android.os.Parcelable;

final class NikeCoachingSegmentCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return(parseSegment(source));
	}

	@Override
	public Object[] newArray(int size) {
		return(newSegmentArray(size));
	}
	
	public NikeCoachingSegment parseSegment(Parcel source) {
		return new NikeCoachingSegment(source);
	}
	
	public NikeCoachingSegment[] newSegmentArray(int size) {
		return(new NikeCoachingSegment[size]);
	}
}
