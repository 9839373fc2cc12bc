/*
 * Parcelable creator turning a stored int back into a DataSource enum constant.
 */
package com.jalsalix.nikerf;

import android.os.Parcel;
import android.os.Parcelable;

final class NikeDataSourceCreator implements Parcelable.Creator {

	@Override
	public Object createFromParcel(Parcel parc) {
		return(parseDataSource(parc));
	}

	@Override
	public Object[] newArray(int size) {
		return(newDataSourceArray(size));
	}
	
	public NikeConstants.DataSource parseDataSource(Parcel input) {
		// The int is read as an ordinal, so a value outside values() throws
		// ArrayIndexOutOfBoundsException, and reordering the enum constants changes which constant
		// a stored value maps to.
		return(NikeConstants.DataSource.values()[input.readInt()]);
	}
	
	public NikeConstants.DataSource[] newDataSourceArray(int size) {
		return(new NikeConstants.DataSource[size]);
	}
}
