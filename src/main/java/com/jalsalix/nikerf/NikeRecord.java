package com.jalsalix.nikerf;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

/* Used for buffering locally stored information */

public class NikeRecord implements Parcelable {
	// time in milliseconds
	public final long millis;
	// type of record, one of the TYPE_ constants below
	public final int type;
	// time zone offset in seconds west of GMT
	public int secsWestOfGmt;
	// daylight saving offset in minutes
	public int dstMinutes;
	
	/**
	 * Values for the type field, written to the parcel as a plain int.
	 */
	public static final int TYPE_EVENT 				= 0;
	public static final int TYPE_METRICS			= 1;
	public static final int TYPE_START_SESSION 		= 2;
	public static final int TYPE_STOP_SESSION 		= 3;
	public static final int TYPE_HOUR_WON 			= 4;
	public static final int TYPE_TIME_CHANGED 		= 5;
	
	private Bundle mData = new Bundle();
	
	/**
	 * Reads in the order writeToParcel writes: millis, type, then the data bundle.
	 */
	NikeRecord(Parcel p) {
		millis = p.readLong();
		type = p.readInt();
		mData = p.readBundle();
	}
	
	/**
	 * contents of data will vary with type
	 */
	public NikeRecord(int type, long millis) {
		this.type = type;
		this.millis = millis;
	}

	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * use the correct putter to place data in record
	 */
	public void putData(byte[] data) {
		// Bytes are stored under the fixed key "DATA", which shares the bundle with the keyed
		// putters.
		mData.putByteArray("DATA", data);
	}
	
	/**
	 * use the correct putter to place data in record
	 */
	public void putInt(String key, int data) {
		mData.putInt(key, data);
	}

	/**
	 * use the correct putter to place data in record
	 */
	public void putString(String key, String data) {
		mData.putString(key, data);
	}
	
	/**
	 * use the correct getter to retrieve data in record
	 */
	public byte[] getData() {
		return(mData.getByteArray("DATA"));
	}

	/**
	 * use the correct getter to retrieve data in record
	 */
	public int getInt(String key) {
		// Returns 0 when the key is absent.
		return(mData.getInt(key));
	}

	/**
	 * use the correct getter to retrieve data in record
	 */
	public String getString(String key) {
		return(mData.getString(key));
	}
	
	@Override
	public void writeToParcel(Parcel parc, int flags) {
		parc.writeLong(millis);
		parc.writeInt(type);
		parc.writeBundle(mData);
	}
	
	public static final Creator<NikeRecord> CREATOR = new NikeRecordCreator();
}
