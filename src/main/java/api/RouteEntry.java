package api;

/**
 * One route of a departures answer with its coming departures.
 */
public class RouteEntry {
    /**
     * Either part may be null when the answer omits it.
     */
    private RouteInfo route;
    private Timetable timetable;

    public RouteInfo getRouteInfo() {
        return route;
    }

    public Timetable getTimetable() {
        return timetable;
    }
}
