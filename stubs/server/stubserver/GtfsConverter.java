// Stands in for the app maker's timetable export: converts a GTFS text feed into the app's binary
// timetable file .gtfs.db (format: the comment at the top of transit.TransitDataRepository).
// Usage: GtfsConverter <feed dir> <out zip> [data version] [password]
//   writes the zip holding .gtfs.db; with a password (the validator string + "paris") the first
//   100 bytes are scrambled as AppPrefs.obfuscateFile does, which the app undoes after a download.
package stubserver;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class GtfsConverter {

    public static void main(String[] args) throws IOException {
        GtfsFeed feed = GtfsFeed.load(new File(args[0]));
        byte[] db = convert(feed, args.length > 2 ? Integer.parseInt(args[2]) : 20261201);
        if (args.length > 3) {
            obfuscate(db, args[3]);
        }
        writeZip(db, new File(args[1]));
    }

    public static void writeZip(byte[] db, File zip) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry(".gtfs.db"));
            out.write(db);
            out.closeEntry();
        }
    }

    /** The same XOR as AppPrefs.obfuscateFile, so applying it twice gives the file back. */
    public static void obfuscate(byte[] db, String password) {
        for (int i = 0; i < Math.min(100, db.length); i++) {
            db[i] ^= i < password.length() ? password.charAt(i) : i;
        }
    }

    public static byte[] convert(GtfsFeed feed, int version) throws IOException {
        List<GtfsFeed.Stop> stops = new ArrayList<>(feed.stops.values());
        List<GtfsFeed.Route> routes = new ArrayList<>(feed.routes.values());
        List<GtfsFeed.Service> services = new ArrayList<>(feed.services.values());
        List<String> headsigns = new ArrayList<>();
        for (GtfsFeed.Trip trip : feed.trips.values()) {
            if (!headsigns.contains(trip.headsign)) {
                headsigns.add(trip.headsign);
            }
        }

        ByteArrayOutputStream headBytes = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(headBytes);
        head.writeInt(version);
        writeVarInt(head, services.size());
        for (GtfsFeed.Service service : services) {
            int days = 0;
            for (int i = 0; i < 7; i++) {
                days |= service.days[i] ? 1 << i : 0;
            }
            head.writeByte(days);
            writeVarInt(head, (int) service.start.toEpochDay());
            writeVarInt(head, (int) service.end.toEpochDay());
        }
        writeVarInt(head, headsigns.size());
        for (String headsign : headsigns) {
            writeString(head, headsign);
        }
        writeVarInt(head, stops.size());
        for (GtfsFeed.Stop stop : stops) {
            writeString(head, stop.name);
            head.writeFloat((float) stop.lat);
            head.writeFloat((float) stop.lon);
            writeString(head, stop.region);
            writeString(head, stop.zone);
            writeVarInt(head, stop.code);
            List<Integer> served = new ArrayList<>();
            for (GtfsFeed.Trip trip : feed.trips.values()) {
                int order = routes.indexOf(trip.route);
                if (!served.contains(order) && trip.stopTimes.stream().anyMatch(st -> st.stop == stop)) {
                    served.add(order);
                }
            }
            served.sort(null);
            writeVarInt(head, served.size());
            for (int order : served) {
                head.writeShort(order);
            }
        }
        writeVarInt(head, routes.size());

        List<byte[]> sections = new ArrayList<>();
        for (GtfsFeed.Route route : routes) {
            sections.add(routeSection(feed, route, stops, services, headsigns));
        }
        int offset = head.size() + 4 * routes.size();
        for (byte[] section : sections) {
            head.writeInt(offset);
            offset += section.length;
        }
        for (byte[] section : sections) {
            head.write(section);
        }
        return headBytes.toByteArray();
    }

    /**
     * Trips with the same stops form a group; within a group, trips with the same run times form
     * a pattern, and a pattern holds one segment per service with the trips' start times.
     */
    private static byte[] routeSection(GtfsFeed feed, GtfsFeed.Route route, List<GtfsFeed.Stop> stops,
                                       List<GtfsFeed.Service> services, List<String> headsigns) throws IOException {
        Map<List<Integer>, Map<List<Integer>, Map<Integer, List<Integer>>>> groups = new LinkedHashMap<>();
        String headsign = null;
        for (GtfsFeed.Trip trip : feed.trips.values()) {
            if (trip.route != route) {
                continue;
            }
            if (headsign == null) {
                headsign = trip.headsign;
            }
            List<Integer> stopIds = new ArrayList<>();
            List<Integer> runTimes = new ArrayList<>();
            for (GtfsFeed.StopTime stopTime : trip.stopTimes) {
                stopIds.add(stops.indexOf(stopTime.stop));
                if (stopIds.size() > 1) {
                    runTimes.add(stopTime.departure - trip.stopTimes.get(stopIds.size() - 2).departure);
                }
            }
            groups.computeIfAbsent(stopIds, k -> new LinkedHashMap<>())
                    .computeIfAbsent(runTimes, k -> new LinkedHashMap<>())
                    .computeIfAbsent(services.indexOf(trip.service), k -> new ArrayList<>())
                    .add(trip.stopTimes.get(0).departure);
        }

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(typeCode(route.type));
        int rgb = Integer.parseInt(route.color, 16);
        float[] hsb = Color.RGBtoHSB(rgb >> 16, (rgb >> 8) & 0xFF, rgb & 0xFF, null);
        out.writeByte(Math.round(hsb[0] * 255));
        writeVarInt(out, headsign == null ? 0 : headsigns.indexOf(headsign) + 1);
        writeString(out, route.shortName);
        writeString(out, route.longName);
        writeVarInt(out, groups.size());
        for (List<Integer> stopIds : groups.keySet()) {
            writeVarInt(out, stopIds.size());
            for (int stopId : stopIds) {
                out.writeShort(stopId);
            }
        }
        for (Map<List<Integer>, Map<Integer, List<Integer>>> patterns : groups.values()) {
            writeVarInt(out, patterns.size());
            for (Map.Entry<List<Integer>, Map<Integer, List<Integer>>> pattern : patterns.entrySet()) {
                writeVarInt(out, pattern.getValue().size() << 1);
                for (int runTime : pattern.getKey()) {
                    if (runTime < 127) {
                        out.writeByte(runTime);
                    } else {
                        out.writeByte(127);
                        writeVarInt(out, runTime - 127);
                    }
                }
                for (Map.Entry<Integer, List<Integer>> segment : pattern.getValue().entrySet()) {
                    out.writeByte(1);
                    writeVarInt(out, segment.getKey());
                    List<Integer> starts = segment.getValue();
                    starts.sort(null);
                    writeVarInt(out, starts.size());
                    int previous = 0;
                    for (int start : starts) {
                        writeVarInt(out, start - previous);
                        previous = start;
                    }
                }
            }
        }
        return bytes.toByteArray();
    }

    /** GTFS route_type to the app's type codes (OfflineDeparture.typeFromId). */
    private static int typeCode(int routeType) {
        switch (routeType) {
            case 0: return 2;   // tram
            case 1: return 1;   // subway
            case 2: return 9;   // railway
            case 4: return 34;  // ferry
            case 7: return 85;  // funicular
            default: return 57; // bus
        }
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while (value >= 0x80) {
            out.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, bytes.length);
        out.write(bytes);
    }
}
