/*
 * Contract for feeding sync tokens in and reading back percent done and completion.
 */
package com.jalsalix.nikerf.services.util;

public interface SyncProgressTracker {
	void reset(long targetToken, long datastoreSize);
	void endSync();
	void updateProgress(long token);
	int getPercentComplete();
	boolean isSyncComplete();
}
