/*
 * Tracks how far a sync has read through a data store of numbered tokens and turns each reported
 * token into a percent complete. reset records the target token and store size. Each
 * updateProgress call moves the current token into the previous slot and dispatches on mSyncState
 * to a handler. That handler may change state, set mTotalToSync and recompute mPercentComplete
 * from the first token read, the current token and that total. Start leads to NoWrap or Prewrap
 * depending on whether the first token is above or below the target, and later steps move into the
 * rollover states, such as when a token drops below the target or is higher than the one before
 * it. A token equal to the target in Start, NoWrap, Prewrap or Postwrap, or a call to endSync,
 * goes through onDone, which pins progress at 100 and marks completion.
 */
package com.jalsalix.nikerf.services.util;

import com.jalsalix.nikerf.NikeException;
import com.jalsalix.nikerf.util.LogManager;

public class SyncProgressManager implements SyncProgressTracker {
	
	private static final String TAG = "SyncProgressManager";
	
	private static final String ZONE = "Service";

	public static enum SyncState {
		Start,
		NoWrap,
		Prewrap,
		Postwrap,
		PrewrapRollover,
		PostwrapRollover,
		Done,
	}
	
	private SyncState mSyncState;					// current state
	private long mCurrentToken;						// most recent token read
	private long mPreviousToken;					// second most recent token read
	private long mTargetToken;						// at the start of the sync, what was the newest token?
	private long mFirstNonMemToken;					// first token in storage
	private boolean mSyncComplete;					// signals when we're done with the sync
	private int mPercentComplete;					// what percent done?
	private long mTotalToSync;						// when dividing by distance, use this for total
	private long mDatastoreSize;					// size of the data store
	private int mOnDoneCallCount;					// count the number of times we call onDone()
	
	public SyncProgressManager() {
		
		reset(0, 0);
	}

	public SyncProgressManager(long targetToken, long datastoreSize) {
		
		reset(targetToken, datastoreSize);
	}
	
	/**
	 * Call before each sync: it clears every counter and returns to Start, so the next token fed
	 * in becomes mFirstNonMemToken.
	 */
	@Override
	public void reset(long targetToken, long datastoreSize) {
		
		mTargetToken = targetToken;
		mCurrentToken = 0;
		mPreviousToken = Long.MAX_VALUE;			// simulate an older token
		mSyncComplete = false;
		mPercentComplete = 0;
		mFirstNonMemToken = 0;
		mTotalToSync = 0;
		mDatastoreSize = datastoreSize;
		mSyncState = SyncState.Start;
		mOnDoneCallCount = 0;

		LogManager.logSync(ZONE, TAG, "state = " + SyncState.Start + ", targetToken = " + targetToken);
	}
	
	@Override
	public void endSync() {
		onDone();
		LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
	}

	@Override
	public void updateProgress(long token) {
		
		LogManager.logSync(ZONE, TAG, "token = " + token);
		
		// Shifting the current token into mPreviousToken before dispatch lets the handlers compare
		// two consecutive tokens and detect a rise between them.
		mPreviousToken = mCurrentToken;
		mCurrentToken = token;
		switch (mSyncState) {
			case Start:
				onStart();
				break;
			case NoWrap:
				onNoWrap();
				break;
			case Prewrap:
				onPrewrap();
				break;
			case Postwrap:
				onPostwrap();
				break;
			case PrewrapRollover:
				onPrewrapRollover();
				break;
			case PostwrapRollover:
				onPostwrapRollover();
				break;
			case Done:
				onDone();
				break;
		}
	}
	
	@Override
	public int getPercentComplete() {
		return mPercentComplete;
	}
	
	@Override
	public boolean isSyncComplete() {
		return mSyncComplete;
	}
	
	public SyncState getState() {
		return mSyncState;
	}
	
	private void onStart() {
		// While the token read is 0xffffffff the state stays Start, so the next token is tried as
		// the first one.
		if (mCurrentToken == 0xffffffffL) {
			// if we read the unused token, do nothing
		} else {
			mFirstNonMemToken = mCurrentToken;
			if (mFirstNonMemToken > mTargetToken) {
				LogManager.logSync(ZONE, TAG, "state = " + SyncState.NoWrap + " : prev state = " + mSyncState);
				setSyncState(SyncState.NoWrap);
				LogManager.logSync(ZONE, TAG, "state = " + SyncState.NoWrap);
				// Example: target 100 and first token 150 give a total of 50; a later token of 125
				// yields 100*(150-125)/50 = 50 percent.
				mTotalToSync = mFirstNonMemToken - mTargetToken;
				updateNoWrap();
				LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
			} else if (mFirstNonMemToken < mTargetToken) {
				setSyncState(SyncState.Prewrap);
				// Example: store size 1000, target 900 and first token 100 give 1000-(900-100) =
				// 200; after moving to Postwrap, a token of 950 yields 100*(100+1000-950)/200 = 75
				// percent. datastoreSize must exceed the gap between target and first token, or
				// the total is zero or negative.
				mTotalToSync = mDatastoreSize - (mTargetToken - mFirstNonMemToken);
				updatePrewrap();
				LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
			} else {
				onDone();
			}
		}
	}

	private void onNoWrap() {
		// A token higher than the one before is taken as a wrap, so from here on progress is
		// measured against the whole store size.
		if (mPreviousToken < mCurrentToken) {
			setSyncState(SyncState.PostwrapRollover);
			mTotalToSync = mDatastoreSize;
			updatePostwrapRollover();
			LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
		} else if (mCurrentToken < mTargetToken) {
			setSyncState(SyncState.PrewrapRollover);
			mTotalToSync = mDatastoreSize;
			updatePrewrapRollover();
			LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
		} else if (mCurrentToken > mTargetToken) {
			updateNoWrap();
		} else {    // mCurrentToken == mTargetToken
			onDone();
		}
	}

	private void updateNoWrap() {
		// The multiplication by 100 happens before the division, in long arithmetic, so truncation
		// only drops the fraction of the final percent.
		mPercentComplete = (int) (100 * (mFirstNonMemToken - mCurrentToken) / mTotalToSync);
	}

	private void onPrewrapRollover() {
		if (mCurrentToken < mTargetToken) {
			updatePrewrapRollover();
		} else if (mCurrentToken > mTargetToken) {
			setSyncState(SyncState.PostwrapRollover);
			LogManager.logSync(ZONE, TAG, "state = " + SyncState.PostwrapRollover);
			updatePostwrapRollover();
			LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
		} else {
			// Landing exactly on the target after having gone below it is raised as an error
			// rather than treated as completion.
			throw new InvalidStateChangeException("Invalid transition: " + SyncState.PrewrapRollover + "-" + SyncState.Done);
		}
	}

	private void updatePrewrapRollover() {
		mPercentComplete = (int) (100 * (mFirstNonMemToken - mCurrentToken) / mTotalToSync);
	}

	private void onPostwrapRollover() {
		if (mCurrentToken == mTargetToken) {
			// we should have already hit the case where mFirstNonMemToken
			// matches mTargetToken in the onStart() method
			throw new InvalidStateChangeException("Read past end of data store");
		} else {
			updatePostwrapRollover();
		}
	}

	private void updatePostwrapRollover() {
		mPercentComplete = (int) (100 * (mFirstNonMemToken + (mDatastoreSize - mCurrentToken)) / mTotalToSync);
	}

	private void onPrewrap() {
		if (mCurrentToken < mTargetToken) {
			// Still below the target but higher than the previous token is treated as a wrap, so
			// the total switches to the full store size.
			if (mPreviousToken < mCurrentToken) {
				// we rolled over so we are now in the postwrap-rollover state
				setSyncState(SyncState.PostwrapRollover);
				mTotalToSync = mDatastoreSize;
				updatePostwrapRollover();
				LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
			} else {
				updatePrewrap();
			}
		} else if (mCurrentToken > mTargetToken) {
			setSyncState(SyncState.Postwrap);
			updatePostwrap();
			LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
		} else {
			onDone();
		}
	}

	private void updatePrewrap() {
		mPercentComplete = (int) (100 * (mFirstNonMemToken - mCurrentToken) / mTotalToSync);
	}

	private void onPostwrap() {
		if (mCurrentToken > mTargetToken) {
			updatePostwrap();
		} else if (mCurrentToken < mTargetToken) {
			setSyncState(SyncState.PostwrapRollover);
			mTotalToSync = mDatastoreSize;
			updatePostwrapRollover();
			LogManager.logSync(ZONE, TAG, "Pct = " + mPercentComplete);
		} else {
			onDone();
		}
	}

	private void updatePostwrap() {
		mPercentComplete = (int) (100 * (mFirstNonMemToken + (mDatastoreSize - mCurrentToken)) / mTotalToSync);
	}

	/**
	 * Sets progress to 100 and counts calls. Because endSync always calls this, ending a sync that
	 * already reached Done makes a second call, which logs a warning with a stack trace.
	 */
	private void onDone() {
		setSyncState(SyncState.Done);
		mPercentComplete = 100;
		mSyncComplete = true;
		mOnDoneCallCount++;
		if (mOnDoneCallCount > 1) {
			String warn = "onDone called " + mOnDoneCallCount + " times";
			LogManager.logW(ZONE, TAG, LogManager.getStackTrace(new Exception(warn)));
		}
	}
	
	private void setSyncState(SyncState state) {
		LogManager.logSync(ZONE, TAG, "state = " + state + " : prev state = " + mSyncState);
		mSyncState = state;
	}
	
	/**
	 * Thrown from updateProgress when a token equals the target in PrewrapRollover or
	 * PostwrapRollover.
	 */
	public static class InvalidStateChangeException extends NikeException {
	    private static final long serialVersionUID = -7552004564735193344L;

	    public InvalidStateChangeException(String message) {
	        super(message);
	    }
	}
}
