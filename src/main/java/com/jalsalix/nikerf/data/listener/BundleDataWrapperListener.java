/*
 * Adapts a typed key/value listener so it can be registered where BundleData is delivered. Each
 * constructor stores the target listener, the bundle key and a type tag. onReceive uses that tag
 * to read the value under the key, wrap it in the matching data object and forward it. With a
 * non-zero status the bundle is never read and the wrapped listener gets null, except the gender
 * listener, which gets an empty GenderData. The wrapped listener's return value is passed back
 * unchanged.
 */
package com.jalsalix.nikerf.data.listener;

import com.jalsalix.nikerf.NikeConstants;
import com.jalsalix.nikerf.data.BooleanKeyValuePair;
import com.jalsalix.nikerf.data.ByteArrayKeyValuePair;
import com.jalsalix.nikerf.data.BundleData;
import com.jalsalix.nikerf.data.CalendarKeyValuePair;
import com.jalsalix.nikerf.data.GenderData;
import com.jalsalix.nikerf.data.IntegerKeyValuePair;
import com.jalsalix.nikerf.data.StringKeyValuePair;

import java.util.GregorianCalendar;

/**
 * Wraps a typed listener and passes it the value stored under a bundle key
 * when bundle data is received.
 */
public class BundleDataWrapperListener implements BundleDataListener{

    /**
     * Set once by the chosen constructor and read by onReceive to pick the bundle getter, the cast
     * and the wrapper type.
     */
    public enum WrappedListenerType
    {
        BOOLEAN,
        INTEGER,
        DATE,
        STRING,
        GENDER,
        BYTE_ARRAY,
    }

    /**
     * Stored untyped; onReceive casts it back according to mType, so a subclass changing one of
     * these fields must change the other to match.
     */
    protected DataListener<?> mListener;
    protected WrappedListenerType mType;
    protected String mKey;

    public BundleDataWrapperListener(String bundleKey, BooleanListener listener)
    {
        mListener = listener;
        mKey = bundleKey;
        mType = WrappedListenerType.BOOLEAN;
    }

    public BundleDataWrapperListener(String bundleKey, IntegerListener listener)
    {
        mListener = listener;
        mKey = bundleKey;
        mType = WrappedListenerType.INTEGER;
    }

    public BundleDataWrapperListener(String bundleKey, DateListener listener)
    {
        mListener = listener;
        mKey = bundleKey;
        mType = WrappedListenerType.DATE;
    }

    public BundleDataWrapperListener(String bundleKey, StringListener listener)
    {
        mListener = listener;
        mKey = bundleKey;
        mType = WrappedListenerType.STRING;
    }

    public BundleDataWrapperListener(String bundleKey, GenderListener listener)
    {
        mListener = listener;
        mKey = bundleKey;
        mType = WrappedListenerType.GENDER;
    }

    public BundleDataWrapperListener(String bundleKey, ByteArrayListener listener)
    {
        mListener = listener;
        mKey = bundleKey;
        mType = WrappedListenerType.BYTE_ARRAY;
    }

    /**
     * Because data.data is only touched when status is 0, an error callback with null data is safe
     * for every type. If mType matches no branch, false is returned.
     */
    @Override
    public boolean onReceive(int status, BundleData data)
    {
        boolean rval = false;

        if (mType == WrappedListenerType.BOOLEAN)
        {
            BooleanListener listener = (BooleanListener)mListener;
            rval = listener.onReceive(status, (status == 0?new BooleanKeyValuePair(mKey, data.data.getBoolean(mKey)):null));
        }
        else if (mType == WrappedListenerType.INTEGER)
        {
            IntegerListener listener = (IntegerListener)mListener;
            rval = listener.onReceive(status, (status == 0?new IntegerKeyValuePair(mKey, data.data.getInt(mKey)):null));
        }
        else if (mType == WrappedListenerType.DATE)
        {
            DateListener listener = (DateListener)mListener;
            // The stored Serializable is cast to GregorianCalendar, so a value of any other class
            // under this key throws ClassCastException.
            rval = listener.onReceive(status, (status == 0?new CalendarKeyValuePair(mKey, (GregorianCalendar)data.data.getSerializable(mKey)):null));
        }
        else if (mType == WrappedListenerType.STRING)
        {
            StringListener listener = (StringListener)mListener;
            rval = listener.onReceive(status, (status == 0?new StringKeyValuePair(mKey, data.data.getString(mKey)):null));
        }
        else if (mType == WrappedListenerType.GENDER)
        {
            GenderListener listener = (GenderListener)mListener;
            // Unlike the other types, gender always forwards a non-null object; on error its
            // gender field is simply never assigned.
            GenderData gender = new GenderData();
            if (status == 0)
            {
                gender.gender = (NikeConstants.Gender)data.data.getSerializable(mKey);
            }
            rval = listener.onReceive(status, gender);
        }
        else if (mType == WrappedListenerType.BYTE_ARRAY)
        {
            ByteArrayListener listener = (ByteArrayListener)mListener;
            rval = listener.onReceive(status, (status == 0? new ByteArrayKeyValuePair(mKey, data.data.getByteArray(mKey)):null));
        }

    return rval;
    }
}
