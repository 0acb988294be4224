package transit.mapinfo;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

/**
 * A row of the departures list: a route from the server, or a stop of the timetables with its
 * departures. dirDepartures holds the departures grouped by direction, then by stop code.
 */
public class Line {
    public String id;
    public String name;
    public String distance;
    public String address;
    public String routeId;
    public String type;
    public String color;
    public String number;
    public String region;
    public String zone;
    public double lat;
    public double lng;
    public boolean realtime;
    public boolean collapsed = true;
    public List<Departure> departures = new ArrayList<>();
    /**
     * TreeMaps, so directions and stop codes list in string order.
     */
    public TreeMap<String, TreeMap<String, List<Departure>>> dirDepartures = new TreeMap<>();

    /**
     * A server route; type and color as the server sends them.
     */
    public static Line create(String id, String name, String routeId, String address, String type, String color,
                              boolean realtime) {
        Line line = new Line();
        line.id = id;
        line.name = name;
        line.routeId = routeId;
        line.address = address;
        line.type = type;
        line.color = color;
        line.realtime = realtime;
        return line;
    }

    /**
     * A stop of the timetables; distance is in metres from the searched place.
     */
    public static Line create(String id, String name, String distance, String address, double lat, double lng,
                              boolean realtime) {
        Line line = new Line();
        line.id = id;
        line.name = name;
        line.distance = distance;
        line.address = address;
        line.lat = lat;
        line.lng = lng;
        line.realtime = realtime;
        return line;
    }

    /**
     * A stop of the stops list; number is the stop's number in the timetables.
     */
    public static Line createStop(String id, String name, String number, String address, double lat, double lng,
                                 String region, String zone) {
        // An empty distance makes getWalkDistanceText return "".
        Line line = create(id, name, "", address, lat, lng, false);
        line.number = number;
        line.region = region;
        line.zone = zone;
        return line;
    }

    public String getWalkDistanceText() {
        if (distance == null || distance.isEmpty()) {
            return "";
        }
        // Any other non-numeric text throws NumberFormatException.
        double metres = Double.parseDouble(distance);
        if (metres < 1000) {
            // Truncated, so 999.9 shows as "999 m".
            return (int) metres + " m";
        }
        // One decimal, half up: 1234 gives round(12.34) / 10 = 1.2 km, and 1250 gives 1.3 km.
        return Math.round(metres / 100.) / 10. + " km";
    }

    /**
     * The same line with its own departures list, so a dialog can drop departures without
     * changing the list row.
     */
    public Line copy() {
        Line line = new Line();
        line.id = id;
        line.name = name;
        line.distance = distance;
        line.address = address;
        line.routeId = routeId;
        line.type = type;
        line.color = color;
        line.number = number;
        line.region = region;
        line.zone = zone;
        line.lat = lat;
        line.lng = lng;
        line.realtime = realtime;
        line.collapsed = collapsed;
        // Only the flat list is copied. dirDepartures is the same map, so changes to its groups
        // show in both lines.
        line.departures = new ArrayList<>(departures);
        line.dirDepartures = dirDepartures;
        return line;
    }
}
