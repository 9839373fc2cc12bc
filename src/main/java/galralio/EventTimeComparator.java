/*
 * Orders TimedValue events by ascending timestamp, so the today screen can sort its event markers
 * before merging close ones.
 */
package galralio;

import com.jalsalix.fb.ui.TimedValue;

import java.util.Comparator;

class EventTimeComparator implements Comparator {
    final TodayFragment today;

    EventTimeComparator(TodayFragment today) {
        this.today = today;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        return compareEvents((TimedValue) obj1, (TimedValue)obj2);
    }

    /**
     * Compares with < and > rather than subtracting, so long millisecond differences cannot
     * overflow an int.
     */
    public int compareEvents(TimedValue f1, TimedValue f2) {
        if( f1.timestamp < f2.timestamp ) {
            return -1;
        } else if(f1.timestamp > f2.timestamp) {
            return 1;
        } else{
            return 0;
        }
    }
}
