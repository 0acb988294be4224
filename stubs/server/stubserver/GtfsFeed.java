// Stands in for the GTFS feed loading of the app's servers (timetable export and trip data).
// Parses the plain GTFS text files of a feed folder (stops, routes, trips, stop_times, calendar)
// into simple in-memory records. GtfsConverter and the server stand-in use it.
package stubserver;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads a GTFS feed folder into linked in-memory records by reading five tables in dependency
 * order: stops, routes and calendar first, then trips, which look up their route and service by
 * id, then stop_times, which look up their trip and stop and join that trip's list. Each trip's
 * list is then sorted by stop_sequence. Every table goes through readTable, which keys each row's
 * values by the header's column names. Times keep only hours and minutes.
 */
public class GtfsFeed {

    public static class Stop {
        public String id;
        public int code;
        public String name;
        public String region;
        public double lat;
        public double lon;
        public String zone;
    }

    public static class Route {
        public String id;
        public String shortName;
        public String longName;
        public int type;
        public String color;
    }

    /** A service calendar: days[0] is Monday, days[6] Sunday; start and end are inclusive. */
    public static class Service {
        public String id;
        public boolean[] days = new boolean[7];
        public LocalDate start;
        public LocalDate end;

        public boolean isOpenOn(LocalDate date) {
            return !date.isBefore(start) && !date.isAfter(end) && days[date.getDayOfWeek().getValue() - 1];
        }
    }

    public static class Trip {
        public String id;
        public Route route;
        public Service service;
        public String headsign;
        public int direction;
        /** In stop_sequence order. */
        public List<StopTime> stopTimes = new ArrayList<>();
    }

    /** Times are minutes after the service day's midnight; past midnight they exceed 1440. */
    public static class StopTime {
        public Trip trip;
        public Stop stop;
        public int arrival;
        public int departure;
        public int sequence;
    }

    /** All maps keep the files' order. */
    public final Map<String, Stop> stops = new LinkedHashMap<>();
    public final Map<String, Route> routes = new LinkedHashMap<>();
    public final Map<String, Service> services = new LinkedHashMap<>();
    public final Map<String, Trip> trips = new LinkedHashMap<>();

    public static GtfsFeed load(File dir) throws IOException {
        GtfsFeed feed = new GtfsFeed();
        for (Map<String, String> row : readTable(new File(dir, "stops.txt"))) {
            Stop stop = new Stop();
            stop.id = row.get("stop_id");
            stop.code = Integer.parseInt(row.get("stop_code"));
            stop.name = row.get("stop_name");
            stop.region = row.get("stop_desc");
            stop.lat = Double.parseDouble(row.get("stop_lat"));
            stop.lon = Double.parseDouble(row.get("stop_lon"));
            stop.zone = row.get("zone_id");
            feed.stops.put(stop.id, stop);
        }
        for (Map<String, String> row : readTable(new File(dir, "routes.txt"))) {
            Route route = new Route();
            route.id = row.get("route_id");
            route.shortName = row.get("route_short_name");
            route.longName = row.get("route_long_name");
            route.type = Integer.parseInt(row.get("route_type"));
            route.color = row.get("route_color");
            feed.routes.put(route.id, route);
        }
        DateTimeFormatter dates = DateTimeFormatter.ofPattern("yyyyMMdd");
        String[] dayNames = {"monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday"};
        for (Map<String, String> row : readTable(new File(dir, "calendar.txt"))) {
            Service service = new Service();
            service.id = row.get("service_id");
            for (int i = 0; i < 7; i++) {
                service.days[i] = "1".equals(row.get(dayNames[i]));
            }
            service.start = LocalDate.parse(row.get("start_date"), dates);
            service.end = LocalDate.parse(row.get("end_date"), dates);
            feed.services.put(service.id, service);
        }
        for (Map<String, String> row : readTable(new File(dir, "trips.txt"))) {
            Trip trip = new Trip();
            trip.id = row.get("trip_id");
            trip.route = feed.routes.get(row.get("route_id"));
            trip.service = feed.services.get(row.get("service_id"));
            trip.headsign = row.get("trip_headsign");
            trip.direction = Integer.parseInt(row.get("direction_id"));
            feed.trips.put(trip.id, trip);
        }
        for (Map<String, String> row : readTable(new File(dir, "stop_times.txt"))) {
            StopTime stopTime = new StopTime();
            stopTime.trip = feed.trips.get(row.get("trip_id"));
            stopTime.stop = feed.stops.get(row.get("stop_id"));
            stopTime.arrival = parseTime(row.get("arrival_time"));
            stopTime.departure = parseTime(row.get("departure_time"));
            stopTime.sequence = Integer.parseInt(row.get("stop_sequence"));
            stopTime.trip.stopTimes.add(stopTime);
        }
        for (Trip trip : feed.trips.values()) {
            trip.stopTimes.sort((a, b) -> a.sequence - b.sequence);
        }
        return feed;
    }

    /** "25:10:00" gives 1510. */
    public static int parseTime(String time) {
        String[] parts = time.split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** One map per row, column name to value. Values hold no commas or quotes in this feed. */
    public static List<Map<String, String>> readTable(File file) throws IOException {
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] header = lines.get(0).split(",");
        List<Map<String, String>> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) {
            if (line.isEmpty()) {
                continue;
            }
            String[] values = line.split(",", -1);
            Map<String, String> row = new HashMap<>();
            for (int i = 0; i < header.length; i++) {
                row.put(header[i], values[i]);
            }
            rows.add(row);
        }
        return rows;
    }
}
