/*
 * Reads one route's record from a TransitDataRepository and answers timetable queries from it. The
 * constructor reads the header fields at once. parse later calls selectRoute with the route's
 * order, skips those header fields and decodes shape groups. Each group is a stop sequence plus
 * segments of start times that share service ids and a cumulative trip-offset table.
 * getDepartureTimes and groupStops load groups and trips on first use, and getTimesFrom only reads
 * them, so groups must be loaded with trips before getTimesFrom runs. groupStops merges the
 * groups' stop sequences into ordered lists of same-named stops.
 */
package transit;

import android.graphics.Color;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Route implements Comparable<Route> {
    /**
     * Opaque color built from a stored hue byte, with saturation fixed at 1 and value at 0.6.
     */
    private int color;
    /**
     * Index passed to reader.selectRoute when re-reading this route, and the only key used by
     * compareTo.
     */
    private short order;
    /**
     * Null until parse runs with loadGroups; groupStops and getDepartureTimes fill it on demand.
     */
    private ShapeGroup[] groups;
    private TransitDataRepository reader;
    private byte type;
    private String headsign;
    private String shortName;
    private String longName;

    /**
     * One run of start times that share the same service ids, stop-time pattern and offset table.
     */
    private static class Segment {

        private short[] pattern;
        /**
         * Cumulative minutes from the group's first stop to each stop; entry 0 stays 0.
         */
        private short[] tripOffset;
        /**
         * Minutes after midnight, decoded from running deltas, so they ascend while every delta is
         * non-negative.
         */
        private short[] startTimes;
        private short[] serviceIds;

        public Segment(short[] serviceIds, short[] pattern, short[] tripOffset, short[] startTimes) {
            this.serviceIds = serviceIds;
            this.tripOffset = tripOffset;
            this.startTimes = startTimes;
            this.pattern = pattern;
        }
    }

    /**
     * A stop id sequence, and once trips are loaded, every segment that runs along it.
     */
    private static class ShapeGroup {
        private short[] stopIndexes;
        private Segment[] segments;

        private ShapeGroup(short[] shape) {
            stopIndexes = shape;
        }
    }

    /**
     * The reader must be positioned at this route's record; fields are read in the same order that
     * parse later skips them.
     */
    Route(TransitDataRepository reader, short order, String[] headsigns) {
        this.reader = reader;
        this.order = order;
        type = reader.readByte();
        // The byte maps onto 0..360 degrees of hue, e.g. 255 gives 360 and 128 gives about 180.7.
        color = Color.HSVToColor(new float[]{reader.readUnsignedByte() * 360 / 255.0F, 1.0F, 0.6F});
        int headsignsIndex = reader.readVarInt();
        // The stored index is 1-based into headsigns, and 0 means no headsign.
        if (headsignsIndex != 0) {
            headsign = headsigns[headsignsIndex - 1];
        } else {
            headsign = null;
        }
        shortName = reader.readString();
        longName = reader.readString();
    }

    public String getShortName() {
        return shortName;
    }

    public short getOrder() {
        return order;
    }

    public byte getType() {
        return type;
    }

    public int getColor() {
        return color;
    }

    /**
     * Reads this route again from its start. loadLongName loads the long name, loadGroups the stop
     * list of each shape group, and loadTrips (only together with loadGroups) the trip data of
     * every group. Each loadGroups call creates groups anew, replacing segments loaded earlier.
     */
    private void parse(boolean loadLongName, boolean loadGroups, boolean loadTrips) {
        // Re-selects the record and skips type, hue, headsign index and short name in the
        // constructor's order, so any format change must be made in both places.
        reader.selectRoute(order);
        reader.readByte();
        reader.readUnsignedByte();
        reader.readVarInt();
        reader.readString();
        if (loadLongName) {
            longName = reader.readString();
        }
        if (loadGroups) {
            if (!loadLongName) {
                // Advances past the field that loadLongName would have read, so the group count
                // comes next.
                reader.skipString();
            }

            // Group count, followed by each group's stop count and 16-bit stop ids.
            groups = new ShapeGroup[reader.readVarInt()];

            for (int i = 0; i < groups.length; i++) {
                int nbStops = reader.readVarInt();
                short[] stopIds = new short[nbStops];
                for (int j = 0; j < nbStops; j++) {
                    stopIds[j] = reader.readShort();
                }
                groups[i] = new ShapeGroup(stopIds);
            }

            if (loadTrips) {
                for (int i = 0; i < groups.length; i++) {
                    List<Segment> segments = new ArrayList<>();
                    // Number of pattern records for this group; each record can carry several
                    // segments.
                    int numTrips = reader.readVarInt();

                    Segment[] timeData = new Segment[numTrips];
                    short[] prevPattern = null;
                    short[] pattern;
                    short pos;
                    short[] tripOffset;
                    int stopCount = groups[i].stopIndexes.length;

                    for (int j = 0; j < numTrips; j++) {
                        // Bit 0 marks the extended layout; the remaining bits give the number of
                        // segments that use this pattern.
                        int header = reader.readVarInt();
                        int extended = header & 1;
                        int length;

                        if (extended != 0) { // Extended mode
                            // Plain mode holds one delta per hop between consecutive stops;
                            // extended mode holds two per hop minus one, e.g. 4 stops give 3 plain
                            // or 5 extended entries.
                            length = stopCount * 2 - 3;
                        } else {
                            length = stopCount - 1;
                        }

                        pattern = new short[length];

                        // Trip pattern RLE; a value below -1 repeats that many entries of the previous pattern
                        int k = 0;
                        for (; k < length; ++k) {
                            pattern[k] = reader.readByte();
                            // 127 is an escape: a following varint is added, so 127 then 3 decodes
                            // to 130.
                            if (pattern[k] == 127) {
                                pattern[k] += (short) reader.readVarInt();
                            }
                            // Requires an earlier record in this group; e.g. -3 at position 2
                            // copies prevPattern[2..4], and the copied span must fit inside this
                            // pattern.
                            if (pattern[k] < -1) {
                                int repeat = -pattern[k];
                                for (int l = 0; l < repeat; l++) {
                                    pattern[k + l] = prevPattern[k + l];
                                }
                                // Together with the loop's ++k this skips the copied entries, so
                                // the next byte is read for position k + repeat.
                                k += repeat - 1;
                            }
                        }

                        // Trip run times for entire route
                        pos = 0;
                        // Sized to the stop count, so entry 0 remains 0 for the first stop.
                        tripOffset = new short[stopCount];
                        int index = 0;

                        short[] pattern2;

                        if (extended != 0) {
                            pattern2 = new short[k];
                        } else {
                            pattern2 = pattern;
                        }

                        for (; index < length; index++) {
                            // Running sum of the deltas; in plain mode deltas 2, 3, 1 over 4 stops
                            // give offsets 0, 2, 5, 6.
                            pos += pattern[index];

                            if (extended != 0) {
                                // In extended mode only even-indexed sums are stop offsets, e.g.
                                // deltas 2, 1, 3 over 3 stops give tripOffset 0, 2, 6.
                                if (index % 2 == 0) {
                                    // Even, goes in the offset array
                                    tripOffset[index / 2 + 1] = pos;
                                } else {
                                    pattern2[index / 2 + 1] = pos;
                                }
                            } else {
                                tripOffset[index + 1] = pos;
                            }
                        }

                        if (extended != 0) {
                            pattern2[stopCount - 1] = tripOffset[stopCount - 1];
                        }

                        short[] startTimes;
                        short[] serviceIds;
                        // header >> 1 segments follow, each with its own service ids and start
                        // times but the same pattern.
                        for (int segmentIndex = 0; segmentIndex < (header >> 1); segmentIndex++) {
                            // Service count is a single unsigned byte, so at most 255 ids per
                            // segment.
                            int serviceCount = reader.readUnsignedByte();
                            serviceIds = new short[serviceCount];
                            for (int l = 0; l < serviceCount; l++) {
                                serviceIds[l] = (short) reader.readVarInt();
                            }

                            int ntimes = reader.readVarInt();
                            startTimes = new short[ntimes];
                            short counter = 0;
                            for (int l = 0; l < ntimes; l++) {
                                // Start times are delta-coded, e.g. 360, 15, 15 decode to 360,
                                // 375, 390.
                                startTimes[l] = counter += (short) reader.readVarInt();
                            }
                            // All segments of one record share the same pattern and tripOffset
                            // arrays.
                            segments.add(new Segment(serviceIds, pattern, tripOffset, startTimes));
                        }
                        // Kept as raw deltas so the next record's repeat runs copy deltas, not
                        // cumulative times.
                        prevPattern = pattern;
                    }
                    // Flattens segments from every record of the group into one array.
                    groups[i].segments = segments.toArray(new Segment[segments.size()]);
                }
            }
        }
    }

    /**
     * Set.add returns false for a time already present, so the first entry with each time is kept.
     */
    private static boolean isDuplicateTime(Set set, TimeEntry entry) {
        return !set.add(entry.getTime());
    }

    /**
     * Filters in place and returns the same list; below Android N it returns the list unfiltered.
     */
    private TimeEntry.Entries dedupeByTime(TimeEntry.Entries times) {
        Set uniqueTimes = new HashSet();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            times.removeIf(entry -> isDuplicateTime(uniqueTimes, entry));
        }
        return times;
    }

    /**
     * Needs groups and segments already parsed; the returned times are absolute minutes, day *
     * 1440 plus each start time.
     */
    public TimeEntry.Entries getTimesFrom(StopInfo origin, StopInfo destination, int day) {
        // Caches each service's open state for this day so each calendar is queried once per call.
        Map<Short, Boolean> serviceOpen = new HashMap<>();
        short origin_stop = origin.getStopId();
        // When destination is null the 0 is never compared, because the last stop of each group
        // ends the trip instead.
        short dest_stop = destination != null ? destination.getStopId() : 0;
        TimeEntry.Entries departureTimes = new TimeEntry.Entries(day * 1440);
        for (ShapeGroup group : groups) {
            int stopCount = group.stopIndexes.length;
            int oStopIndex = -1;
            for (int j = 0; j < stopCount; j++) {
                boolean atDestination = false;
                short stopId = group.stopIndexes[j];
                // A destination only counts after an origin was seen earlier in the same group.
                if (oStopIndex != -1 && (destination != null ? stopId == dest_stop : j == stopCount - 1)) {
                    atDestination = true;
                }
                // Destination (or last stop) reached after the origin: collect the active trips' times
                if (atDestination) {
                    Segment[] segments = group.segments;
                    for (Segment segment : segments) {
                        for (short serviceId : segment.serviceIds) {
                            boolean open;
                            if (serviceOpen.containsKey(serviceId)) {
                                open = serviceOpen.get(serviceId);
                            } else {
                                open = reader.getServiceCalendar(serviceId).isOpenAt(day);
                                serviceOpen.put(serviceId, open);
                            }
                            if (open) {
                                for (short startTime : segment.startTimes) {
                                    // One entry per start time for every open service id, so a
                                    // segment open under two ids adds its times twice until
                                    // dedupeByTime.
                                    departureTimes.add(new TimeEntry(reader, this,
                                            group.stopIndexes, oStopIndex, j,
                                            day * 1440 + startTime, segment.tripOffset));
                                }
                            }
                        }
                    }
                    // Resets so a later visit to the origin in the same group starts a new pair;
                    // the destination stop itself is not tested as an origin.
                    oStopIndex = -1;
                    continue;
                }
                // Checked after the destination test, so with no destination an origin at a
                // group's last stop yields nothing there.
                if (stopId == origin_stop) {
                    oStopIndex = j;
                }
            }
        }
        // Dedupes before sorting, so of equal times the one added first survives.
        Collections.sort(dedupeByTime(departureTimes));
        return departureTimes;
    }

    private boolean sameStopAs(StopInfo stop, List<StopInfo> stops) {
        // Compares by name with the first stop of a list, so different stops sharing a name fall
        // into one list.
        return stop.getName().equals(stops.get(0).getName());
    }

    /**
     * Lists are ordered along the first group; each later group adds its stops by name, stopping
     * early at a low-frequency group.
     */
    public List<List<StopInfo>> groupStops() {
        if (groups == null) {
            parse(false, true, true);
        }

        int firstGroupFreq = 0;
        List<List<StopInfo>> stops = new ArrayList<>();
        for (ShapeGroup group : groups) {
            int freq = 0;
            // If this group runs fewer than 20% of the first group's trips (e.g. rare branch or extension of the route),
            // skip merging stops and return immediately
            for (Segment segment : group.segments) {
                freq += segment.startTimes.length;
            }

            if (!stops.isEmpty()) {
                // Frequency is the total count of start times; the first group with fewer than 20%
                // of the first group's count ends the merge, and the groups after it are never
                // looked at.
                if (freq < firstGroupFreq * 0.2F) {
                    return stops;
                }

                int stopCount = stops.size();
                int routeStopCount = group.stopIndexes.length;
                StopInfo[] routeStops = new StopInfo[routeStopCount];
                for (int i = 0; i < routeStopCount; i++) {
                    routeStops[i] = reader.getStop(group.stopIndexes[i]);
                }

                int stopsFound = 0, reverseStopsFound = 0;

                // Coarse: count matches between this group's stops and the grouped stops,
                // first in route order, then in reverse order
                for (int pass = 0; pass < 2; pass++) {
                    int routeStartStop = 0;
                    int lastIndex = 0;

                    while (routeStartStop < routeStopCount) {
                        int lastStartRaw = lastIndex;

                        // Crawls until we find a group that matches
                        while (lastIndex < stopCount) {
                            if (routeStartStop >= routeStopCount) {
                                break;
                            }
                            if (sameStopAs(routeStops[(pass == 0) ? routeStartStop : (routeStopCount - 1 - routeStartStop)], stops.get(lastIndex))) {
                                lastStartRaw = lastIndex + 1;
                                if (pass == 0) {
                                    stopsFound++;
                                } else {
                                    reverseStopsFound++;
                                }
                                routeStartStop++;
                            } else {
                                lastIndex++;
                            }
                        }

                        // Resumes right after the last match, and the outer step skips the route
                        // stop that found no match.
                        lastIndex = lastStartRaw;
                        routeStartStop++;
                    }
                }

                // Reversal only wins on a strictly higher count, so ties keep route order.
                if (reverseStopsFound > stopsFound) {
                    for (int i = 0; i < routeStopCount / 2; i++) {
                        StopInfo swap = routeStops[i];
                        routeStops[i] = routeStops[routeStopCount - 1 - i];
                        routeStops[routeStopCount - 1 - i] = swap;
                    }
                }

                // Finer: for each stop, in route order (whether it's flipped or not), look for its group from start onward,
                // then among the earlier groups, and add it to the group found
                // If there is no match, insert a new stop group right after start
                int start = 0;
                for (int stopIndex = 0; stopIndex < routeStopCount; stopIndex++) {
                    int currentIndex = -1;

                    // Crawls until we find a group that matches
                    for (int search = start; search < stopCount; search++) {
                        if (sameStopAs(routeStops[stopIndex], stops.get(search))) {
                            currentIndex = search;
                            break;
                        }
                    }

                    // Crawls back to check all previous stops
                    if (currentIndex == -1) {
                        for (int search = start - 1; search >= 0; search--) {
                            if (sameStopAs(routeStops[stopIndex], stops.get(search))) {
                                currentIndex = search;
                                break;
                            }
                        }
                    }

                    if (currentIndex != -1) {
                        List<StopInfo> stopList = stops.get(currentIndex);
                        // Uses StopInfo equality, so the same stop seen in two groups is stored
                        // once.
                        if (!stopList.contains(routeStops[stopIndex])) {
                            stopList.add(routeStops[stopIndex]);
                        }
                        start = currentIndex + 1;
                    } else {
                        List<StopInfo> stopList = new ArrayList<>();
                        stopList.add(routeStops[stopIndex]);
                        // With lists A, B, C and route A, X, C: A matches 0, X goes in at index 2
                        // giving A, B, X, C, then C is found at 3.
                        stops.add(Math.min(stopCount, start + 1), stopList);
                        stopCount++;
                        start++;
                    }
                }
            } else {
                // The first group seeds one list per stop and sets the frequency that later groups
                // are measured against.
                for (short stop : group.stopIndexes) {
                    List<StopInfo> stopList = new ArrayList<>();
                    stopList.add(reader.getStop(stop));
                    stops.add(stopList);
                }
                firstGroupFreq = freq;
            }
        }

        return stops;
    }

    @Override
    public int compareTo(Route otherRoute) {
        // Orders are shorts, so the difference cannot overflow an int.
        return order - otherRoute.order;
    }

    public String getLongName() {
        // Re-reads the record only when no long name is held.
        if (longName == null) {
            parse(true, false, false);
        }

        return longName;
    }

    /**
     * time is an absolute minute count with 1440 per day; any exception yields an empty result
     * anchored at time.
     */
    public TimeEntry.Entries getDepartureTimes(StopInfo origin, StopInfo destination, int time, boolean find_future) {
        try {
            // Loads trips when groups are missing or came without segments; an empty group array
            // throws here and ends in the catch.
            if (groups == null || groups[0].segments == null) { // load trips lazily if needed
                parse(false, true, true);
            }
            int day = time / 1440;
            int minuteOfDay = time % 1440;
            TimeEntry.Entries times = new TimeEntry.Entries(time);
            for (TimeEntry departureTime : getTimesFrom(origin, destination, day)) {
                times.add(departureTime);
            }
            if (!times.isEmpty()) {
                // Relies on getTimesFrom's ascending order to drop past departures from the front.
                while ((!times.isEmpty()) && (times.get(0).getTime() < time)) {
                    times.remove(0);
                }
                // After 18:00 with fewer than 40 left, adds the next day's trips up to noon; e.g.
                // time 1200 on day 0 takes entries up to 2160.
                if (times.size() < 40 && find_future) {
                    if(minuteOfDay > 1080) {
                        int early_cutoff = (day + 1) * 1440 + 720;
                        for (TimeEntry e : getTimesFrom(origin, destination, day + 1)) {
                            if (e.getTime() > early_cutoff) {
                                break;
                            } else {
                                times.add(e);
                            }
                        }
                    }
                }
            } else if(find_future) {
                // Next-day entries sit at or after this cutoff when their start times are
                // non-negative, so every one of them is added.
                int early_cutoff = (day + 1) * 1440;
                for (TimeEntry e : getTimesFrom(origin, destination, day + 1)) {
                    if (e.getTime() < early_cutoff) {
                        break;
                    } else {
                        times.add(e);
                    }
                }
            }
            return times;
        } catch (Exception ex) {
            return new TimeEntry.Entries(time);
        }
    }
}
