/*
 * Orders month sessions by fuel, largest first, with equal fuel comparing as 0.
 */
package com.jalsalix.fb.activity;

import java.util.Comparator;

class SessionCountComparator
        implements Comparator {
    final ActivityMonthFragment fragment;


    SessionCountComparator(ActivityMonthFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareSessions((MonthSession) obj1, (MonthSession) obj2);
    }

    public int compareSessions(MonthSession session1, MonthSession session2) {
        // A negative result puts session1 first, so the session with more fuel sorts ahead.
        return session1.fuel > session2.fuel ? -1 : session1.fuel < session2.fuel ? 1 : 0;
    }
}
