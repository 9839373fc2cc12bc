/*
 * Walks envelopes one at a time and tracks whether their metrics records form an activity session,
 * returning flags that ask the caller to emit an end-session or start-session record at each
 * transition. updateState drives the state machine and fills the shared SessionMetrics, totalling
 * fuel, steps and calories while in session and computing an average fuel rate when the session
 * closes. Decoding finishes when the envelope matching the sync token is reached, or, if that
 * happens mid-session, at that session's start-session transition.
 */
package com.jalsalix.nikerf.protocol.impl;

import com.jalsalix.nikerf.protocol.CoderMarker;
import com.jalsalix.nikerf.util.LogManager;

public class CopperheadEnvelopeDecodeState implements CoderMarker
{
	private static final String TAG = CopperheadEnvelopeDecodeState.class.getSimpleName();
	private static final String ZONE = "Service";

	public static final int FLAG_DEFAULT					= 0x00;
	public static final int FLAG_MAKE_START_SESSION_RECORD  = 0x01; // make a start session
	public static final int FLAG_MAKE_END_SESSION_RECORD	= 0x02; // make an end session

	/**
	 * SyncComplete is terminal: a metrics record arriving in it throws InvalidStateChangeException
	 * until reset is called.
	 */
	public static enum DecoderState {
        Reset,
        NotInSession,
        InSession,
        SyncComplete
    };

    public static class InvalidStateChangeException extends RuntimeException
    {
		private static final long serialVersionUID = -7552004564735193344L;

		public InvalidStateChangeException(String string)
    	{
    		super(string);
    	}

    }

    public static class SessionMetric {
    	public long envelopeId;
    	public long utcMillis;
    	public int tzSecondsWestOfGmt;
    	public int dstMinutes;
        public int fuel;
        public int steps;
        public int calories;
    }

    /**
     * endSession is filled when activity first appears and startSession when it stops;
     * startSession's fuel, steps and calories hold running totals across the session.
     */
    public static class SessionMetrics {
    	public SessionMetric endSession = new SessionMetric();
    	public SessionMetric startSession = new SessionMetric();
    	public int averageFuelRate;
    }

    private DecoderState mState;
    private int mActionFlags;
    private boolean mEndSyncAtNextSOS;
    private long mSyncToken;
    private long mLastEnvelopeUtcMillis;
    private SessionMetrics mSessionMetrics;
    private long mLastMetricsEnvelopeUtcMillis;
    private int mLastMetricsEnvelopeTzSecondsWestOfGmt;
    private int mLastMetricsEnvelopeDstMinutes;

    public CopperheadEnvelopeDecodeState() {
    	mSessionMetrics = new SessionMetrics();
        reset(0);
    }

    public void reset(long syncToken) {
    	LogManager.logSync(ZONE, TAG, "state = reset");
        mSyncToken = syncToken;
        mState = DecoderState.Reset;
	    mActionFlags = FLAG_DEFAULT;
	    mEndSyncAtNextSOS = false;			// while set, the sync completes at the next end of session
	    // MAX_VALUE marks that no envelope has been seen yet, so the Math.min calls in updateState
	    // ignore it.
	    mLastEnvelopeUtcMillis = Long.MAX_VALUE;
	    mLastMetricsEnvelopeUtcMillis = Long.MAX_VALUE;
	    mLastMetricsEnvelopeTzSecondsWestOfGmt = 0;
	    mLastMetricsEnvelopeDstMinutes = 0;
	    mSessionMetrics.averageFuelRate = 0;
	    mSessionMetrics.startSession.envelopeId = 0L;
	    mSessionMetrics.startSession.utcMillis = 0L;
	    mSessionMetrics.startSession.tzSecondsWestOfGmt = 0;
	    mSessionMetrics.startSession.dstMinutes = 0;
	    mSessionMetrics.startSession.fuel = 0;
	    mSessionMetrics.startSession.steps = 0;
	    mSessionMetrics.startSession.calories = 0;
	    mSessionMetrics.endSession.envelopeId = 0L;
	    mSessionMetrics.endSession.utcMillis = 0L;
	    mSessionMetrics.endSession.tzSecondsWestOfGmt = 0;
	    mSessionMetrics.endSession.dstMinutes = 0;
	    mSessionMetrics.endSession.fuel = 0;
	    mSessionMetrics.endSession.steps = 0;
	    mSessionMetrics.endSession.calories = 0;
    }

    public int updateState(long envelopeIdHigh24Bits, int recordType, int minuteOffset, long utcTimeMillis, int tzSecondsWestOfGmt, int dstMinutes, int fuel, int steps, int calories, boolean isActive)
    {

    	DecoderState prevState = mState;

        if (recordType == CopperheadEnvelope.TYPE_METRICS)
        {
        	switch (mState) {
        	case Reset:
        		// From Reset, an active record opens a session without a make-end flag, and the
        		// end time is the record's own time with no minute offset.
        		if (isActive)
        		{
    				mState = DecoderState.InSession;
    				mActionFlags = FLAG_DEFAULT;
    				mSessionMetrics.startSession.fuel = fuel;
    				mSessionMetrics.startSession.steps = steps;
    				mSessionMetrics.startSession.calories = calories;
    				mSessionMetrics.endSession.utcMillis = utcTimeMillis;
    				mSessionMetrics.endSession.tzSecondsWestOfGmt = tzSecondsWestOfGmt;
    				mSessionMetrics.endSession.dstMinutes = dstMinutes;

        		}
        		else
        		{
    				mActionFlags= FLAG_DEFAULT;
    				mState = DecoderState.NotInSession;
        		}
        		break;
    		case NotInSession:
    			if (isActive)
    			{
    				mActionFlags = FLAG_MAKE_END_SESSION_RECORD;
    				mState = DecoderState.InSession;
    				mSessionMetrics.endSession.envelopeId = envelopeIdHigh24Bits;

    				// The end time is the record time plus minuteOffset minutes, clamped to the
    				// earlier last-envelope time when that lies within the offset. E.g. time
    				// 1,000,000 ms, offset 2 minutes and last 1,050,000 gives a difference of
    				// 50,000, so the end is 1,050,000; with last 1,200,000 the difference is
    				// 200,000 and the end is 1,120,000.
    				if (Math.abs(utcTimeMillis - Math.min(mLastEnvelopeUtcMillis, mLastMetricsEnvelopeUtcMillis)) > 60000 * minuteOffset)
    				{
    					mSessionMetrics.endSession.utcMillis = utcTimeMillis + (60000 * minuteOffset);
    				}
    				else
    				{
	    				mSessionMetrics.endSession.utcMillis = Math.min(
	    						Math.min(mLastEnvelopeUtcMillis, mLastMetricsEnvelopeUtcMillis),
	    						utcTimeMillis + (60000 * minuteOffset));
    				}
    				mSessionMetrics.endSession.tzSecondsWestOfGmt = tzSecondsWestOfGmt;
    				mSessionMetrics.endSession.dstMinutes = dstMinutes;

    				mSessionMetrics.startSession.fuel = fuel;
    				mSessionMetrics.startSession.steps = steps;
    				mSessionMetrics.startSession.calories = calories;
    			}
    			else
    			{
    				mActionFlags = FLAG_DEFAULT;
    			}
    			break;
        	case InSession:
				if (!isActive)
				{
					mActionFlags = FLAG_MAKE_START_SESSION_RECORD;
					mState = DecoderState.NotInSession;
					populateStartSessionMetrics(envelopeIdHigh24Bits);

					if (mEndSyncAtNextSOS) {
						// terminate the decoder because we've hit the sync sos
						mState = DecoderState.SyncComplete;
					}
				}
				else
				{
    				mActionFlags = FLAG_DEFAULT;
    				mSessionMetrics.startSession.fuel += fuel;
    				mSessionMetrics.startSession.steps += steps;
    				mSessionMetrics.startSession.calories += calories;
				}
				break;
			default:
				throw new InvalidStateChangeException("No state follows "+mState.name());
        	}

        	mLastMetricsEnvelopeUtcMillis = utcTimeMillis;
        	mLastMetricsEnvelopeTzSecondsWestOfGmt = tzSecondsWestOfGmt;
        	mLastMetricsEnvelopeDstMinutes = dstMinutes;
        }
        else {
            // The state is unchanged; both make flags drop, so a flag is reported only for the
            // record that caused the transition.
            mActionFlags = mActionFlags & (~(FLAG_MAKE_START_SESSION_RECORD | FLAG_MAKE_END_SESSION_RECORD));
        }

        // This is checked after the transition, so a token on a record that closes a session
        // completes the sync at once.
        if (envelopeIdHigh24Bits == mSyncToken) {
            // reached the envelope matching the sync token
        	if (mState == DecoderState.InSession)
        	{
        		mEndSyncAtNextSOS = true;
        	}
        	else
        	{
        		mState = DecoderState.SyncComplete;
        	}
        }

        // Updated for every record type, unlike the metrics-only fields above.
        mLastEnvelopeUtcMillis = utcTimeMillis;

        if (mState != prevState) {
        	LogManager.logSync(ZONE, TAG, "state = "+mState+", prev state = "+prevState);
        }
        return mActionFlags;
    }

    private void populateStartSessionMetrics(long envelopeId) {
    	mSessionMetrics.startSession.envelopeId = envelopeId;
    	mSessionMetrics.startSession.utcMillis = mLastMetricsEnvelopeUtcMillis;
    	mSessionMetrics.startSession.tzSecondsWestOfGmt = mLastMetricsEnvelopeTzSecondsWestOfGmt;
    	mSessionMetrics.startSession.dstMinutes = mLastMetricsEnvelopeDstMinutes;

    	// The rate is stored in tenths of fuel per minute: 300 fuel over 600,000 ms is 30 per
    	// minute, stored as 300. A non-positive duration uses the fuel total as the rate, giving
    	// 3000.
    	long sessionMillis = mSessionMetrics.endSession.utcMillis - mSessionMetrics.startSession.utcMillis;
    	float avgFuelRateFractional = (sessionMillis > 0) ? mSessionMetrics.startSession.fuel * 60000.0F /(float)sessionMillis : (float) mSessionMetrics.startSession.fuel;
    	mSessionMetrics.averageFuelRate =  Math.round(avgFuelRateFractional*10); // rounded to nearest tenth of a fuel/Minute
    }

    public DecoderState getState()
    {
    	return mState;
    }

    /**
     * Replaces the state without touching the flags or metrics.
     */
    public void setState( DecoderState state)
    {
    	mState = state;
    }

    public int getActionFlags()
    {
    	return mActionFlags;
    }

	/**
	 * Reset counts as in session, so this returns true before any metrics record.
	 */
	public boolean isInSession()
	{
		return mState == DecoderState.InSession || mState == DecoderState.Reset ;
	}

	/**
	 * Returns the live object, so later updateState or reset calls change what the caller holds.
	 */
	public SessionMetrics getSessionMetrics()
	{
		return mSessionMetrics;
	}

	/**
	 * This is Long.MAX_VALUE until the first updateState call after reset.
	 */
	public long getLastEnvelopeTime()
	{
		return mLastEnvelopeUtcMillis;
	}

}
