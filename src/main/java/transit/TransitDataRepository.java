package transit;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reader of the timetable file .gtfs.db in the files dir, read whole into memory. Numbers are
 * big-endian; a varint is unsigned, 7 bits per byte, low bits first, the high bit set on every
 * byte but the last; a string is a varint byte count and UTF-8 bytes. The file holds, in order:
 * <pre>
 * int     data version, e.g. 20261201
 * varint  service count; per service (its id is its position): byte days (bit 0 Monday ..
 *         bit 6 Sunday), varint first day, varint last day (days since 1970-01-01, both included)
 * varint  headsign count; per headsign: string
 * varint  stop count; per stop (its id is its position): string name, float latitude,
 *         float longitude, string region, string zone, varint number, varint route count and a
 *         short route order per route
 * varint  route count; per route: int offset of its section from the start of the file
 * route sections, as Route reads them:
 *         byte type (OfflineDeparture.typeFromId), unsigned byte hue (0..255 for 0..360 degrees),
 *         varint headsign (0 none, else 1-based), string short name, string long name,
 *         varint group count; per group: varint stop count and a short stop id per stop;
 *         then per group: varint pattern count; per pattern: varint (segment count << 1 | extended),
 *         the run times between successive stops, one byte each (127: 127 plus the varint after
 *         it; below -1: that many run times copied from the previous pattern), and per segment:
 *         unsigned byte service count, a varint service id each, varint start count and the
 *         start times at the group's first stop (minutes after the service day's midnight, may
 *         pass 1440) as varint deltas.
 * </pre>
 */
public class TransitDataRepository {
    /**
     * The whole file. Every read moves this one shared position, so reads follow the layout order
     * and route reads start at selectRoute.
     */
    private ByteBuffer buffer;
    private int dataVersion;
    private ServiceCalendar[] services = new ServiceCalendar[0];
    private StopInfo[] stops = new StopInfo[0];
    private int[] routeOffsets = new int[0];
    private Route[] routes = new Route[0];
    private float queryLat;
    private float queryLon;

    /** A missing or unreadable file leaves the reader empty with data version 0. */
    public TransitDataRepository(Context context) {
        File file = new File(context.getFilesDir(), ".gtfs.db");
        try {
            // A missing file makes FileInputStream throw, so it ends in the catch below.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(bytes);
            in.close();
            buffer = ByteBuffer.wrap(bytes);
        } catch (IOException e) {
            Log.e("TransitDataRepository", "No timetable data: " + e.getMessage());
            // Leaves every array empty and dataVersion 0.
            return;
        }
        // Each read here must follow the order of the file layout above.
        dataVersion = buffer.getInt();
        services = new ServiceCalendar[readVarInt()];
        for (int i = 0; i < services.length; i++) {
            services[i] = new ServiceCalendar(readByte(), readVarInt(), readVarInt());
        }
        String[] headsigns = new String[readVarInt()];
        for (int i = 0; i < headsigns.length; i++) {
            headsigns[i] = readString();
        }
        stops = new StopInfo[readVarInt()];
        for (int i = 0; i < stops.length; i++) {
            String name = readString();
            float lat = buffer.getFloat();
            float lon = buffer.getFloat();
            String region = readString();
            String zone = readString();
            int number = readVarInt();
            short[] stopRoutes = new short[readVarInt()];
            for (int j = 0; j < stopRoutes.length; j++) {
                stopRoutes[j] = readShort();
            }
            // The stop id is its position cast to short, so ids stay positive only up to 32767
            // stops.
            stops[i] = new StopInfo(this, (short) i, name, lat, lon, region, zone, number, stopRoutes);
        }
        routeOffsets = new int[readVarInt()];
        for (int i = 0; i < routeOffsets.length; i++) {
            routeOffsets[i] = buffer.getInt();
        }
        routes = new Route[routeOffsets.length];
        for (short i = 0; i < routes.length; i++) {
            // Route reads its section from the current position, so the position must be set
            // first.
            selectRoute(i);
            routes[i] = new Route(this, i, headsigns);
        }
    }

    public byte readByte() {
        return buffer.get();
    }

    public int readUnsignedByte() {
        return buffer.get() & 0xFF;
    }

    public short readShort() {
        return buffer.getShort();
    }

    /**
     * For example, bytes 0xAC 0x02 give 0x2C | 0x02 << 7 = 300. A negative byte has its high bit
     * set, so another byte follows.
     */
    public int readVarInt() {
        int value = 0;
        int shift = 0;
        byte b;
        do {
            b = buffer.get();
            value |= (b & 0x7F) << shift;
            shift += 7;
        } while (b < 0);
        return value;
    }

    public String readString() {
        byte[] bytes = new byte[readVarInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** Skips one string: the long name, when Route.parse goes on to the groups without it. */
    public void skipString() {
        int length = readVarInt();
        // Moves past the bytes without decoding them.
        buffer.position(buffer.position() + length);
    }

    /** Moves to the start of the route's section. */
    public void selectRoute(int order) {
        buffer.position(routeOffsets[order]);
    }

    public Route[] getRoutes() {
        return routes;
    }

    public StopInfo getStop(int index) {
        return stops[index];
    }

    /** The service calendar with this service id. */
    public ServiceCalendar getServiceCalendar(int serviceId) {
        return services[serviceId];
    }

    /** Up to max stops within radius metres, nearest first. */
    public List<NearbyStop> findStopsNear(float lat, float lon, int max, int radius) {
        List<NearbyStop> nearby = new ArrayList<>();
        for (int i = 0; i < stops.length; i++) {
            // Truncated to whole metres before the radius test.
            int distance = (int) distance(lat, lon, stops[i].getLatitude(), stops[i].getLongitude());
            if (distance <= radius) {
                nearby.add(new NearbyStop(i, distance));
            }
        }
        // Sorted before the cut, so the stops kept are the first ones in NearbyStop's order.
        Collections.sort(nearby);
        // A longer list gives a subList view over the new list.
        return nearby.size() > max ? nearby.subList(0, max) : nearby;
    }

    /** The point getAllStops' stops compare their distances to. */
    public void setQueryLocation(float lon, float lat) {
        // The longitude comes first here, the reverse of findStopsNear.
        queryLon = lon;
        queryLat = lat;
    }

    float distanceToQuery(StopInfo stop) {
        return distance(queryLat, queryLon, stop.getLatitude(), stop.getLongitude());
    }

    /** A new array each call, so callers may sort it. */
    public StopInfo[] getAllStops() {
        // The clone is shallow: callers get the same StopInfo objects.
        return stops.clone();
    }

    public int getDataVersion() {
        return dataVersion;
    }

    public void close() {
        // After this, every read or selectRoute throws NullPointerException.
        buffer = null;
    }

    private static float distance(float lat1, float lon1, float lat2, float lon2) {
        float[] results = new float[1];
        Location.distanceBetween(lat1, lon1, lat2, lon2, results);
        return results[0];
    }
}
