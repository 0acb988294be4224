package transit;

/**
 * A stop of the timetable file. Its id is its position in the file's stop table. Stops compare by
 * their distance to the reader's query location (TransitDataRepository.setQueryLocation).
 */
public class StopInfo implements Comparable<StopInfo> {
    /**
     * Each stop keeps its reader so getRoutes and compareTo can reach the file's data.
     */
    private final TransitDataRepository reader;
    /**
     * Held as a short, so positions in the stop table above 32767 do not fit.
     */
    private final short stopId;
    private final String name;
    private final float latitude;
    private final float longitude;
    private final String region;
    private final String zone;
    private final int number;
    /**
     * Indexes into reader.getRoutes(), in the order the routes are listed there.
     */
    private final short[] routeOrders;

    StopInfo(TransitDataRepository reader, short stopId, String name, float latitude, float longitude,
                  String region, String zone, int number, short[] routeOrders) {
        this.reader = reader;
        this.stopId = stopId;
        this.name = name;
        this.latitude = latitude;
        this.longitude = longitude;
        this.region = region;
        this.zone = zone;
        this.number = number;
        this.routeOrders = routeOrders;
    }

    public short getStopId() {
        return stopId;
    }

    public String getName() {
        return name;
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    /** The routes that call at this stop, in route order. */
    public Route[] getRoutes() {
        Route[] routes = new Route[routeOrders.length];
        for (int i = 0; i < routes.length; i++) {
            // Each call looks the routes up in the reader again and returns a new array.
            routes[i] = reader.getRoutes()[routeOrders[i]];
        }
        return routes;
    }

    public String getRegion() {
        return region;
    }

    public String getZone() {
        return zone;
    }

    public int getNumber() {
        return number;
    }

    @Override
    public int compareTo(StopInfo other) {
        // The result depends on the reader's current query location, so a sorted list stays in
        // order only until that location changes.
        return Float.compare(reader.distanceToQuery(this), reader.distanceToQuery(other));
    }
}
