package api;

import java.util.List;

/**
 * The server's answer to a departures request: the routes near the asked place, each with its
 * timetable.
 */
public class DeparturesResponse {
    /**
     * No setter fills this, so it stays null unless the answer sets it.
     */
    private List<RouteEntry> routes;

    public List<RouteEntry> getRoutes() {
        return routes;
    }
}
