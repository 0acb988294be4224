/*
 * Holds one route's coming departures as a list of Schedule entries.
 */
package api;

import java.util.List;

public class Timetable {
    private List<Schedule> schedules;

    public List<Schedule> getSchedules() {
        return schedules;
    }
}
