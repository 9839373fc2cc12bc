/*
 * Parcelable creator for NikeCoachingBundle: the untyped interface methods delegate to typed
 * helpers that either build a bundle from the Parcel or allocate an empty typed array.
 */
package com.jalsalix.nikerf;

import android.os.Parcel;
import android.os.Parcelable;

final class NikeCoachingBundleCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel source) {
		return(parseBundle(source));
	}

	@Override
	public Object[] newArray(int size) {
		return(newBundleArray(size));
	}

	public NikeCoachingBundle parseBundle(Parcel source) {
		// The NikeCoachingBundle constructor decides which fields are read and in what order.
		return new NikeCoachingBundle(source);
	}
	
	public NikeCoachingBundle[] newBundleArray(int size) {
		return(new NikeCoachingBundle[size]);
	}
}
