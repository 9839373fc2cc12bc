/*
 * Sorts activity rows by descending fuel, using the value each row kept from its last bind; rows
 * with equal fuel compare as 0.
 */
package com.jalsalix.fb.profile;

import java.util.Comparator;

/**
 * Orders activity rows by fuel, highest first.
 */
class ActivityFuelComparator implements Comparator<ProfileActivityRow> {

    final ProfileActivities activities;

    ActivityFuelComparator(ProfileActivities activities) {
        this.activities = activities;
    }

    @Override
    public int compare(ProfileActivityRow lhs, ProfileActivityRow rhs) {
        return compareByFuel(lhs, rhs);
    }

    public int compareByFuel(ProfileActivityRow lhs, ProfileActivityRow rhs) {
        int ret = 0;
        // The signs are reversed so the larger fuel sorts first: 500 against 200 gives -1.
        if (lhs.getFuel() > rhs.getFuel()) {
            ret = -1;
        } else if (lhs.getFuel() < rhs.getFuel()){
            ret = 1;
        }
        return ret;
    }

}
