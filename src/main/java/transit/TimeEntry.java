package transit;

import java.util.ArrayList;

/** One trip of a route passing a stop, at an absolute minute (day * 1440 + minute of day). */
public class TimeEntry implements Comparable<TimeEntry> {
    private final Route route;
    private final int time;

    /**
     * start is the trip's time at the group's first stop; the entry's time is the time at the
     * origin, tripOffset giving each stop's minutes from the first.
     */
    TimeEntry(TransitDataRepository reader, Route route, short[] stops, int origin, int destination,
              int start, short[] tripOffset) {
        this.route = route;
        // E.g. start 480 (08:00 on day 0) and tripOffset[origin] 12 give 492, which is 08:12.
        this.time = start + tripOffset[origin];
    }

    public int getTime() {
        return time;
    }

    public Route getRoute() {
        return route;
    }

    @Override
    public int compareTo(TimeEntry other) {
        // Earlier times sort first.
        return time - other.time;
    }

    /** The entries collected from a reference time on (absolute minutes). */
    public static class Entries extends ArrayList<TimeEntry> {
        public Entries(int from) {
            super();
        }
    }
}
