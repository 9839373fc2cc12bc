/*
 * Runnable that scrolls the leaderboard fragment's list back to its first row.
 */
package com.jalsalix.fb.friends;

class ResetSelectionRunnable implements Runnable {
    final FriendsLeaderboardFragment owner;
    ResetSelectionRunnable(FriendsLeaderboardFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void run() {
        owner.listView.setSelection(0);
    }
}
