/*
 * Orders FriendItem objects for friend lists. In ranked mode, items with isFriend set come first;
 * among those tied, items with isPending come first; then equal lowercased names compare as 0.
 * Remaining pairs are ordered alphabetically when the query is empty, and otherwise by a relevance
 * score against the query and extra terms, with the higher score first. Unranked mode is plain
 * lowercase alphabetical order. Both arguments are cast to FriendItem.
 */
package com.jalsalix.fb.friends;

import galralio.FriendItem;

import java.util.Comparator;

public class FriendComparator implements Comparator {
    private final String query;
    private final String[] terms;
    private final boolean ranked;

    @Override
    public int compare(Object lhs, Object rhs) {
        return compareFriends((FriendItem) lhs, (FriendItem) rhs);
    }

    public FriendComparator(String query, String[] sortTerms, boolean ranked) {
        // The query must be non-null. It is lowercased once so that it matches the lowercased
        // names; the terms are used as given.
        this.query = query.toLowerCase();
        this.terms = sortTerms;
        this.ranked = ranked;
    }

    public int compareFriends(FriendItem friend1, FriendItem friend2) {

        // -1 is the default for the branches where friend1 goes first, which leave it unchanged.
        int result = -1;

        if (ranked) {

            // hidden items go first
            if (friend1.isFriend && !friend2.isFriend) {
                // result already -1;
            } else if (!friend1.isFriend && friend2.isFriend) {
                result = 1;
            } else {

                // flagged items go first
                if (friend1.isPending && !friend2.isPending) {
                    // result already -1;
                } else if (!friend1.isPending && friend2.isPending) {
                    result = 1;
                } else {

                    final String name1 = friend1.displayName.toLowerCase();
                    final String name2 = friend2.displayName.toLowerCase();

                    // Identical lowercased names return 0 before any scoring, so equal names never
                    // rank apart.
                    if (name1.equals(name2)) {
                        result = 0;
                    } else if (query.equals("")) {

                        //if query is empty, just do simple comparison
                        result = name1.compareTo(name2);
                    } else {

                        // score 1st choice result
                        final String firstName1 = friend1.firstName.toLowerCase();
                        final String lastName1 = friend1.lastName.toLowerCase();

                        int score1 = scoreFriend(name1, firstName1, lastName1);

                        // score 2nd choice result
                        final String firstName2 = friend2.firstName.toLowerCase();
                        final String lastName2 = friend2.lastName.toLowerCase();

                        // The result is score2 minus score1, so the higher score sorts first. For
                        // example, with query "ann": "Ann Lee" scores 1 (display prefix) + 2
                        // (exact first name) = 3; "Annie Fox" scores 1 + 1 = 2; the result is -1,
                        // so Ann Lee comes first. Equal scores give 0 even for different names.
                        int score2 = scoreFriend(name2, firstName2, lastName2);

                        // return difference
                        result = score2 - score1;
                    }
                }
            }
        } else {
            result = friend1.displayName.toLowerCase().compareTo(friend2.displayName.toLowerCase());
        }
        return result;
    }

    private int scoreFriend(String name, String firstName, String lastName) {

        // score match of 1st choice result
        int score = 0 + scoreMatch(name, query) +
                scoreMatch(firstName, query) +
                scoreMatch(lastName, query);

        // Terms add to the score only when there are at least two; each term is scored against all
        // three name fields.
        if (terms != null && terms.length > 1) {
            for (int i = 0; i < terms.length; i++) {
                score += scoreMatch(name, terms[i]) +
                        scoreMatch(firstName, terms[i]) +
                        scoreMatch(lastName, terms[i]);
            }
        }

        return score;
    }

    // EXACT matches go at TOP of list, partial matches just below
    private int scoreMatch(String test, String match) {
        if (test.equals(match)) {
            return 2;
        } else if (test.startsWith(match)) {
            return 1;
        } else {
            return 0;
        }
    }
}
