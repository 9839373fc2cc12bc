/*
 * Applies a leaderboard sort choice by storing the new filter value, which FriendSortComparator
 * uses to pick its field, and reloading the friends; choosing the current option does nothing.
 */
package com.jalsalix.fb.friends;

class SortSelectionListener implements FriendsLeaderboardDropDownView.LeaderboardSelectionListener {
    final FriendsLeaderboardFragment owner;
    SortSelectionListener(FriendsLeaderboardFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public void onOptionSelected(int sortType) {
        if (owner.filter != sortType) {
            owner.filter = sortType;
            owner.new LeaderboardLoadTask().execute(owner.friends);
        }
    }
}
