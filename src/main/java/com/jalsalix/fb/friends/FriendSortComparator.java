package com.jalsalix.fb.friends;

import java.util.Comparator;

/**
 * Orders leaderboard entries from the highest to the lowest value of the field that belongs to the selected
 * filter.
 */
class FriendSortComparator implements Comparator {
    final FriendsLeaderboardFragment owner;
    FriendSortComparator(FriendsLeaderboardFragment owner) {
        this.owner = owner;
    }
    @Override
    public int compare(Object lhs, Object rhs) {
        // The raw Comparator takes Object, so every element must be a LeaderboardFriend or the cast
        // throws.
        return compareByField((LeaderboardFriend) lhs, (LeaderboardFriend) rhs);
    }

    /**
     * Compares two friends based on their stats
     */
    public int compareByField(LeaderboardFriend lhs, LeaderboardFriend rhs) {
        // Sorts in descending order: a negative result puts lhs first. With values 300 and 200,
        // lhs 300 gives -1, so 300 comes first; equal values give 0.
        switch (owner.filter) {
            case 0:
                return (lhs.fuelToday <= rhs.fuelToday) ? ((lhs.fuelToday < rhs.fuelToday) ? 1 : 0) : -1;
            case 1:
                return (lhs.fuelYesterday <= rhs.fuelYesterday) ? ((lhs.fuelYesterday < rhs.fuelYesterday) ? 1 : 0) : -1;
            case 2:
                return (lhs.fuelThisWeek <= rhs.fuelThisWeek) ? ((lhs.fuelThisWeek < rhs.fuelThisWeek) ? 1 : 0) : -1;
            // Any filter other than 0, 1 or 2 sorts by fuelLastWeek, in the same descending
            // order.
            default:
                return (lhs.fuelLastWeek > rhs.fuelLastWeek) ? -1 : (lhs.fuelLastWeek < rhs.fuelLastWeek) ? 1 : 0;
        }
    }
}
