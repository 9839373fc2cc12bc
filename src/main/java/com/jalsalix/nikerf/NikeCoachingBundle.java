package com.jalsalix.nikerf;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Parcel layout is the description, then the scheduled date as a long, then a typed list of
 * segments. The Parcel constructor reads the same order, so both must change together.
 */
public class NikeCoachingBundle implements Parcelable {
	
	private String bundle_description;
	/**
	 * Stays 0 until setScheduledDate is called on a bundle built from a description.
	 */
	private long scheduled_date_millis;
	private ArrayList<NikeCoachingSegment> segments;
	
	/**
	 * Describes the kinds of special objects contained in this Parcelable; there are none.
	 * 
	 * @return Integer mask. See {@link #CONTENTS_FILE_DESCRIPTOR}, {@link #PARCELABLE_WRITE_RETURN_VALUE}
	 */
	@Override
	public int describeContents() {
		return 0;
	}
	
	public NikeCoachingBundle(String description) {
		bundle_description = description;
		segments = new ArrayList<NikeCoachingSegment>();
	}
	
	public NikeCoachingBundle(Parcel in) {
		bundle_description = in.readString();
		scheduled_date_millis = in.readLong();
		segments = new ArrayList<NikeCoachingSegment>();
		// readTypedList fills the supplied list, so it must be created first.
		in.readTypedList(segments, NikeCoachingSegment.CREATOR);	
	}
	
	public static final Parcelable.Creator<NikeCoachingBundle> CREATOR = new NikeCoachingBundleCreator();
	
	public String getBundleDescription() {
		return bundle_description;
	}
	
	public void setScheduledDate(long milliseconds) {
		scheduled_date_millis = milliseconds;
	}
	
	public long getScheduledDate() {
		return scheduled_date_millis;
	}
	
	public void addSegment(NikeCoachingSegment seg) {
		segments.add(seg);
	}
	
	public ArrayList<NikeCoachingSegment> getBundleSegments() {
		// Returns the live list; changes to it change this bundle.
		return segments;
	}
	
	@Override
	/**
	 * Flatten this object into a Parcel.
	 * 
	 * @param dest
	 *            The Parcel in which the object should be written.
	 * @param flags
	 *            Additional flags about how the object should be written. May be 0 or
	 *            {@link #PARCELABLE_WRITE_RETURN_VALUE}.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(bundle_description);
		dest.writeLong(scheduled_date_millis);
		dest.writeTypedList(segments);
	}
}
