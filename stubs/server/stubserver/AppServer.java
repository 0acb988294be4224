// Stands in for the app's own servers: departures, place suggestions, routes, the timetable data
// version and its download, the catalog's map files; also for the connectivity check host
// (generate_204) and the ip-api approximate location service. Every answer is computed from the
// GTFS feed in stubs/server/gtfs, the named places in stubs/server/places.csv and the files in
// stubs/server/maps. Run from the project folder:
//   mvn -q test-compile exec:java -Dexec.mainClass=stubserver.AppServer -Dexec.classpathScope=test [-Dexec.args=PORT]
// Settings (system properties): stubserver.lat, stubserver.lon (the approximate location, default
// Paris centre); stubserver.version (the data version offered, default the bundled one + 1).
package stubserver;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

public class AppServer {
    static final int NEAR_RADIUS = 1000;   // metres around a departures query, as the offline search
    static final int NEAR_STOPS = 10;
    static final int PER_STOP = 3;         // departures per route, stop and direction
    static final int MAX_WALK = 2000;      // metres from a point to its nearest stop for a route
    static final double WALK_SPEED = 1.3;  // metres per second
    static final int MAX_RESULTS = 10;
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");
    static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");

    static File dir = new File("stubs/server");
    static HttpServer server;
    static GtfsFeed feed;
    static List<Place> places;
    static byte[] dataZip;
    /** The data version the server offers. */
    public static int dataVersion;

    static class Place {
        String name;
        String address;
        double lat;
        double lon;

        Place(String name, String address, double lat, double lon) {
            this.name = name;
            this.address = address;
            this.lat = lat;
            this.lon = lon;
        }
    }

    static class Ride {
        GtfsFeed.Trip trip;
        int from;
        int to;
        LocalDateTime board;
        LocalDateTime alight;
    }

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("App server on http://127.0.0.1:" + port + "/ (data version " + dataVersion + ")");
    }

    /** Port 0 binds a free port; returns the port bound. */
    public static int start(int port) throws IOException {
        feed = GtfsFeed.load(new File(dir, "gtfs"));
        places = new ArrayList<>();
        for (GtfsFeed.Stop stop : feed.stops.values()) {
            places.add(new Place(stop.name, stop.region, stop.lat, stop.lon));
        }
        for (Map<String, String> row : GtfsFeed.readTable(new File(dir, "places.csv"))) {
            places.add(new Place(row.get("name"), row.get("address"),
                    Double.parseDouble(row.get("lat")), Double.parseDouble(row.get("lon"))));
        }
        dataVersion = Integer.getInteger("stubserver.version", bundledVersion() + 1);
        dataZip = makeDataZip();

        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/departures", ex -> json(ex, AppServer::departures));
        server.createContext("/places", ex -> json(ex, AppServer::places));
        server.createContext("/routes", ex -> json(ex, AppServer::routes));
        server.createContext("/gtfs", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            if (!ex.getRequestURI().getPath().equals("/gtfs/paris.zip")) {
                json(ex, q -> dataInfo(ex, q));
            } else if (range != null && range.matches("bytes=\\d+-\\d+")) {   // a byte range, as HTTP servers answer it
                String[] ends = range.substring("bytes=".length()).split("-");
                int last = Math.min(Integer.parseInt(ends[1]), dataZip.length - 1);
                send(ex, 206, "application/zip", Arrays.copyOfRange(dataZip, Integer.parseInt(ends[0]), last + 1));
            } else {
                send(ex, 200, "application/zip", dataZip);
            }
        });
        server.createContext("/maps/", ex -> {
            File file = new File(new File(dir, "maps"), new File(ex.getRequestURI().getPath()).getName());
            if (file.isFile()) {
                send(ex, 200, file.getName().endsWith(".pdf") ? "application/pdf" : "image/png", Files.readAllBytes(file.toPath()));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.createContext("/generate_204", ex -> {
            // The app accepts the check only with an explicit zero length, as the real host sends.
            ex.getResponseHeaders().set("Content-Length", "0");
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        // The ip-api service locates the caller's IP address and adds fields such as country, city
        // and query, and it honours a fields parameter. This handler ignores every parameter and
        // gives each caller the same point, with only status, lat and lon.
        server.createContext("/json", ex -> json(ex, q -> {
            Map<String, Object> position = new LinkedHashMap<>();
            position.put("status", "success");
            position.put("lat", Double.parseDouble(System.getProperty("stubserver.lat", "48.8566")));
            position.put("lon", Double.parseDouble(System.getProperty("stubserver.lon", "2.3522")));
            return position;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public static void stop() {
        if (server != null) {
            server.stop(0);
        }
        server = null;
    }

    /** Departures at the stops near lat/lon after time, one entry per route with its schedules. */
    static Object departures(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        LocalDateTime time = LocalDateTime.parse(q.get("time"), TIME);
        List<GtfsFeed.Stop> near = new ArrayList<>();
        for (GtfsFeed.Stop stop : feed.stops.values()) {
            if (distance(lat, lon, stop.lat, stop.lon) <= NEAR_RADIUS) {
                near.add(stop);
            }
        }
        near.sort(Comparator.comparingDouble(s -> distance(lat, lon, s.lat, s.lon)));
        near = near.subList(0, Math.min(NEAR_STOPS, near.size()));

        List<Object> routes = new ArrayList<>();
        int order = 0;
        for (GtfsFeed.Route route : feed.routes.values()) {
            List<Object[]> found = new ArrayList<>();   // time, trip, stop
            for (GtfsFeed.Trip trip : feed.trips.values()) {
                if (trip.route != route) {
                    continue;
                }
                for (int k = -1; k <= 1; k++) {
                    LocalDate day = time.toLocalDate().plusDays(k);
                    if (!trip.service.isOpenOn(day)) {
                        continue;
                    }
                    // The last stop of a trip has no departure.
                    for (GtfsFeed.StopTime st : trip.stopTimes.subList(0, trip.stopTimes.size() - 1)) {
                        LocalDateTime when = day.atStartOfDay().plusMinutes(st.departure);
                        if (near.contains(st.stop) && !when.isBefore(time)) {
                            found.add(new Object[]{when, trip, st.stop});
                        }
                    }
                }
            }
            found.sort(Comparator.comparing(f -> (LocalDateTime) f[0]));
            Map<String, Integer> counts = new HashMap<>();
            List<Object> schedules = new ArrayList<>();
            for (Object[] f : found) {
                GtfsFeed.Trip trip = (GtfsFeed.Trip) f[1];
                GtfsFeed.Stop stop = (GtfsFeed.Stop) f[2];
                if (counts.merge(stop.id + "/" + trip.headsign, 1, Integer::sum) > PER_STOP) {
                    continue;
                }
                // No live data: the expected time is the planned one.
                String when = ((LocalDateTime) f[0]).format(TIME);
                schedules.add(map("scheduledTime", when, "realTime", when, "direction", trip.headsign,
                        "stopCode", stop.name, "destination", trip.headsign, "id", trip.id));
            }
            if (!schedules.isEmpty()) {
                routes.add(map("route", map("id", order, "name", route.shortName, "type", typeName(route.type),
                                "color", "#" + route.color),
                        "timetable", map("schedules", schedules)));
            }
            order++;
        }
        return map("routes", routes);
    }

    /** Feed stops and named places whose name holds the query, nearest first. */
    static Object places(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        String text = q.get("query").toLowerCase(Locale.ROOT);
        List<Place> found = new ArrayList<>();
        for (Place place : places) {
            if (place.name.toLowerCase(Locale.ROOT).contains(text)) {
                found.add(place);
            }
        }
        found.sort(Comparator.comparingDouble(p -> distance(lat, lon, p.lat, p.lon)));
        List<Object> result = new ArrayList<>();
        for (Place place : found.subList(0, Math.min(MAX_RESULTS, found.size()))) {
            result.add(map("name", place.name, "address", place.address,
                    "distance", distanceText(distance(lat, lon, place.lat, place.lon)),
                    "lat", place.lat, "lng", place.lon));
        }
        return map("places", result);
    }

    /**
     * Walk, ride and walk between the stops nearest the two points, over the trips that call at
     * the first stop and later at the second: the next three after time, or with arrival=1 the
     * last three arriving by time.
     */
    static Object routes(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("lat"));
        double lon = Double.parseDouble(q.get("lon"));
        double lat1 = Double.parseDouble(q.get("lat1"));
        double lon1 = Double.parseDouble(q.get("lon1"));
        LocalDateTime time = LocalDateTime.parse(q.get("time"), TIME);
        boolean arrival = "1".equals(q.get("arrival"));
        GtfsFeed.Stop a = nearestStop(lat, lon);
        GtfsFeed.Stop b = nearestStop(lat1, lon1);
        double walk1 = distance(lat, lon, a.lat, a.lon);
        double walk2 = distance(b.lat, b.lon, lat1, lon1);
        long walk1s = Math.round(walk1 / WALK_SPEED);
        long walk2s = Math.round(walk2 / WALK_SPEED);

        List<Ride> rides = new ArrayList<>();
        if (a != b && walk1 <= MAX_WALK && walk2 <= MAX_WALK) {
            for (GtfsFeed.Trip trip : feed.trips.values()) {
                int from = stopIndex(trip, a);
                int to = stopIndex(trip, b);
                if (from < 0 || to <= from) {
                    continue;
                }
                for (int k = -1; k <= 1; k++) {
                    LocalDate day = time.toLocalDate().plusDays(k);
                    if (!trip.service.isOpenOn(day)) {
                        continue;
                    }
                    Ride ride = new Ride();
                    ride.trip = trip;
                    ride.from = from;
                    ride.to = to;
                    ride.board = day.atStartOfDay().plusMinutes(trip.stopTimes.get(from).departure);
                    ride.alight = day.atStartOfDay().plusMinutes(trip.stopTimes.get(to).arrival);
                    if (arrival ? !ride.alight.plusSeconds(walk2s).isAfter(time)
                            : !ride.board.minusSeconds(walk1s).isBefore(time)) {
                        rides.add(ride);
                    }
                }
            }
        }
        if (arrival) {
            rides.sort(Comparator.comparing((Ride r) -> r.alight).reversed());
        } else {
            rides.sort(Comparator.comparing((Ride r) -> r.board));
        }
        rides = new ArrayList<>(rides.subList(0, Math.min(3, rides.size())));
        rides.sort(Comparator.comparing((Ride r) -> r.board));

        String destination = nearestPlace(lat1, lon1).name;
        List<Object> routes = new ArrayList<>();
        for (Ride ride : rides) {
            List<Object> path = new ArrayList<>();
            List<String> stops = new ArrayList<>();
            double rideDistance = 0;
            path.add(latLng(lat, lon));
            for (int i = ride.from; i <= ride.to; i++) {
                GtfsFeed.Stop stop = ride.trip.stopTimes.get(i).stop;
                path.add(latLng(stop.lat, stop.lon));
                stops.add(stop.name);
                if (i > ride.from) {
                    GtfsFeed.Stop previous = ride.trip.stopTimes.get(i - 1).stop;
                    rideDistance += distance(previous.lat, previous.lon, stop.lat, stop.lon);
                }
            }
            path.add(latLng(lat1, lon1));
            GtfsFeed.Route line = ride.trip.route;
            Map<String, Object> detail = map("lineName", line.shortName, "headsign", ride.trip.headsign,
                    "departureStop", a.name, "arrivalStop", b.name,
                    "departureTime", ride.board.format(CLOCK), "arrivalTime", ride.alight.format(CLOCK),
                    "color", "#" + line.color, "textColor", textColor(line.color),
                    "numOfStops", stops.size(), "stops", stops);
            List<Object> segments = new ArrayList<>();
            segments.add(map("travelMode", "WALKING", "start", latLng(lat, lon), "instruction", a.name,
                    "durationValue", walk1s, "distance", Math.round(walk1)));
            segments.add(map("travelMode", "TRANSIT", "start", latLng(a.lat, a.lon),
                    "durationValue", Duration.between(ride.board, ride.alight).getSeconds(),
                    "distance", Math.round(rideDistance), "transitDetail", detail));
            segments.add(map("travelMode", "WALKING", "start", latLng(b.lat, b.lon), "instruction", destination,
                    "durationValue", walk2s, "distance", Math.round(walk2)));
            LocalDateTime start = ride.board.minusSeconds(walk1s);
            LocalDateTime end = ride.alight.plusSeconds(walk2s);
            routes.add(map("startTime", start.format(CLOCK), "endTime", end.format(CLOCK),
                    "duration", Duration.between(start, end).getSeconds(), "path", path, "segments", segments));
        }
        return map("routes", routes);
    }

    /** A download URL when the app's data version (the time parameter) is older than the server's. */
    static Object dataInfo(HttpExchange ex, Map<String, String> q) {
        boolean older = Integer.parseInt(q.get("time")) < dataVersion;
        return map("version", dataVersion, "downloadUrl",
                older ? "http://" + ex.getRequestHeaders().getFirst("Host") + "/gtfs/paris.zip" : "");
    }

    /** The feed as .gtfs.db in a zip, encoded as AppPrefs.obfuscateFile undoes with the app's validator. */
    static byte[] makeDataZip() throws IOException {
        String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()),
                StandardCharsets.UTF_8);
        Matcher validator = Pattern.compile("<string name=\"validator\"[^>]*>([^<]*)</string>").matcher(strings);
        validator.find();
        byte[] db = GtfsConverter.convert(feed, dataVersion);
        GtfsConverter.obfuscate(db, validator.group(1) + "paris");
        File zip = File.createTempFile("paris", ".zip");
        GtfsConverter.writeZip(db, zip);
        byte[] bytes = Files.readAllBytes(zip.toPath());
        zip.delete();
        return bytes;
    }

    /** The version of the bundled data: the first int of .gtfs.db in the app's gtfs.zip asset. */
    static int bundledVersion() throws IOException {
        try (ZipInputStream in = new ZipInputStream(new FileInputStream("src/main/assets/gtfs.zip"))) {
            in.getNextEntry();   // the zip's one entry
            return new DataInputStream(in).readInt();
        }
    }

    static GtfsFeed.Stop nearestStop(double lat, double lon) {
        GtfsFeed.Stop nearest = null;
        for (GtfsFeed.Stop stop : feed.stops.values()) {
            if (nearest == null || distance(lat, lon, stop.lat, stop.lon) < distance(lat, lon, nearest.lat, nearest.lon)) {
                nearest = stop;
            }
        }
        return nearest;
    }

    static Place nearestPlace(double lat, double lon) {
        Place nearest = null;
        for (Place place : places) {
            if (nearest == null || distance(lat, lon, place.lat, place.lon) < distance(lat, lon, nearest.lat, nearest.lon)) {
                nearest = place;
            }
        }
        return nearest;
    }

    static int stopIndex(GtfsFeed.Trip trip, GtfsFeed.Stop stop) {
        for (int i = 0; i < trip.stopTimes.size(); i++) {
            if (trip.stopTimes.get(i).stop == stop) {
                return i;
            }
        }
        return -1;
    }

    /** Metres between two points (haversine). */
    static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371000 * 2 * Math.asin(Math.sqrt(h));
    }

    static String distanceText(double metres) {
        return metres < 1000 ? (int) metres + " m" : Math.round(metres / 100.) / 10. + " km";
    }

    /** GTFS route_type to the mode names the app shows (OfflineDeparture.typeFromId's names). */
    static String typeName(int routeType) {
        switch (routeType) {
            case 0: return "Tram";
            case 1: return "Subway";
            case 2: return "Railway";
            case 4: return "Ferry";
            case 7: return "Funicular";
            default: return "Bus";
        }
    }

    /** Black text on light line colors, white on dark ones. */
    static String textColor(String color) {
        int rgb = Integer.parseInt(color, 16);
        double luma = 0.299 * (rgb >> 16) + 0.587 * ((rgb >> 8) & 0xFF) + 0.114 * (rgb & 0xFF);
        return luma > 150 ? "#000000" : "#FFFFFF";
    }

    static Map<String, Object> latLng(double lat, double lng) {
        return map("lat", lat, "lng", lng);
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /** Answers the request's query parameters with JSON; a request it cannot read gets 400. */
    static void json(HttpExchange ex, Function<Map<String, String>, Object> answer) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        try {
            send(ex, 200, "application/json; charset=utf-8", new Gson().toJson(answer.apply(q)).getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
