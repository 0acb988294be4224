package saved.places;

/**
 * A saved route: its start and destination places, the server's route id and an optional name
 * the user gives it.
 */
public class RoutePlaces {
    private SavedPlace start;
    private SavedPlace destination;
    private String routeId;
    /**
     * Null until the user names the route.
     */
    private String name;

    public static RoutePlaces of(SavedPlace start, SavedPlace destination, String routeId) {
        RoutePlaces route = new RoutePlaces();
        // The places are stored as passed, not copied.
        route.start = start;
        route.destination = destination;
        route.routeId = routeId;
        return route;
    }

    public SavedPlace getStart() {
        return start;
    }

    public SavedPlace getDestination() {
        return destination;
    }

    public String getRouteId() {
        return routeId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
