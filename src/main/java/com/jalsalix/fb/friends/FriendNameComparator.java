package com.jalsalix.fb.friends;

import java.util.Comparator;

/**
 * Comparator that orders friends by their full name ("first last"), ignoring case.
 */
class FriendNameComparator implements Comparator {
    final FriendsLeaderboardFragment owner;
    
    FriendNameComparator(FriendsLeaderboardFragment owner) {
        this.owner = owner;
    }
    
    @Override
    public int compare(Object lhs, Object rhs) {
        return compareByName((LeaderboardFriend) lhs, (LeaderboardFriend) rhs);
    }
    
    /**
     * Compare two friends by first name followed by last name
     */
    public int compareByName(LeaderboardFriend lhs, LeaderboardFriend rhs) {
        // Both names are joined with a space before comparing, so the first name takes precedence.
        // A null part joins as the text "null".
        String lname = lhs.firstName + " " + lhs.lastName;
        String rname = rhs.firstName + " " + rhs.lastName;
        // Case is ignored, so "ann lee" and "Ann Lee" compare as equal.
        return lname.compareToIgnoreCase(rname);
    }
}
