/*
 * Groups midnight-aligned day times into date ranges and sends one asynchronous daily-summary
 * request per range. splitIntoRanges walks the list in order and joins consecutive days into one
 * range; once a range spans three days past its start it is closed, so a range holds at most four
 * days, and a day with no neighbour becomes a one-day range. fetchDailySummaries formats each
 * range as UTC day-month-year strings, builds a request through ActivityRequests and adds it to
 * the shared Volley queue from VolleyProvider. It returns the futures in range order so callers
 * can block on each result in turn.
 */
package galralio;

import android.content.Context;
import android.text.format.Time;

import com.android.volley.toolbox.RequestFuture;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.json.JSONObject;

public class DailyRangeRequests {
    private static final String LOG_TAG;

    static {
        LOG_TAG = DailyRangeRequests.class.getSimpleName();
    }

    public static List<DateRange> splitIntoRanges(List<Long> summaryTimes) {
        List<DateRange> dateRanges = new ArrayList();
        for (Long time : summaryTimes) {
            // 86400000 is one day in milliseconds; a time off a UTC day boundary is only logged
            // and is still grouped as given.
            if (time.longValue() % 86400000 != 0) {
                Logger.warn(LOG_TAG, "Start time is not a midnight time: " + time);
            }
        }
        DateRange currentRange = null;
        // An empty list skips the loop and returns an empty list; elements are compared only with
        // their successor, so unsorted input is treated as a run of gaps.
        for (int pos = 0; pos < summaryTimes.size(); pos++) {
            long currentTime = summaryTimes.get(pos).longValue();
            if (pos < summaryTimes.size() - 1) {
                if (86400000 + currentTime == summaryTimes.get(pos + 1).longValue()) {
                    if (currentRange != null) {
                        // Closes the open range once it already spans three days past its start:
                        // with consecutive days d0 to d5 this fires at d3, emitting [d0,d3], then
                        // a range opens at d4 and is closed at d5 as [d4,d5].
                        if ((currentTime - currentRange.startTime) / 86400000 >= 3) {
                            currentRange.endTime = currentTime;
                            dateRanges.add(currentRange);
                            currentRange = new DateRange();
                            // The next element is known to be exactly one day later, so the new
                            // range begins on it.
                            currentRange.startTime = currentTime + 86400000;
                        }
                    } else {
                        currentRange = new DateRange();
                        currentRange.startTime = currentTime;
                    }
                } else if (currentRange != null) {
                    currentRange.endTime = currentTime;
                    dateRanges.add(currentRange);
                    currentRange = null;
                } else {
                    // An isolated day becomes a range whose start and end are the same time.
                    currentRange = new DateRange();
                    currentRange.startTime = currentTime;
                    currentRange.endTime = currentTime;
                    dateRanges.add(currentRange);
                    currentRange = null;
                }
            } else if (currentRange != null) {
                currentRange.endTime = currentTime;
                dateRanges.add(currentRange);
                currentRange = null;
            } else {
                currentRange = new DateRange();
                currentRange.startTime = currentTime;
                currentRange.endTime = currentTime;
                dateRanges.add(currentRange);
                currentRange = null;
            }
        }
        return dateRanges;
    }

    public static Deque<RequestFuture<JSONObject>> fetchDailySummaries(List<DateRange> dateRanges, Context context, String authToken, int limit) {
        Deque<RequestFuture<JSONObject>> futures = new ArrayDeque();
        // Without a token no request is sent and an empty deque is returned, which callers see the
        // same way as an empty range list.
        if (authToken == null) {
            Logger.warn(LOG_TAG, "Access token is null.  Cannot send Daily Summary requests");
        } else {
            // Both Time objects are reused for every range; set() overwrites them on each pass.
            Time startDate = new Time(Time.TIMEZONE_UTC);
            Time endDate = new Time(Time.TIMEZONE_UTC);
            Logger.debug(LOG_TAG, "Number of ranges to retrieve: " + dateRanges.size());
            for (DateRange range : dateRanges) {
                com.android.volley.toolbox.JsonObjectRequest dailySummariesRequest;
                RequestFuture<JSONObject> dailySummariesFuture = RequestFuture.newFuture();
                startDate.set(range.startTime);
                endDate.set(range.endTime);
                // The pattern gives two-digit day, month and year, read in UTC because both Time
                // objects were built with the UTC zone.
                String startDateString = startDate.format("%d%m%y");
                String endDateString = endDate.format("%d%m%y");
                // The same future is passed twice, since a Volley RequestFuture acts as both
                // response and error listener; a failure surfaces from its get() as an
                // ExecutionException.
                dailySummariesRequest = ActivityRequests.createActivityRequest(startDateString, endDateString, "daily", Integer.valueOf(limit), null, authToken, "galralio", "api.service.example", dailySummariesFuture, dailySummariesFuture);
                Logger.debug(LOG_TAG, dailySummariesRequest.getUrl());
                // The future is added before the request is queued, keeping the deque in the same
                // order as dateRanges.
                futures.add(dailySummariesFuture);
                VolleyProvider.getRequestQueue(context).add(dailySummariesRequest);
            }
        }
        return futures;
    }
}
