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

/**
 * Route record read from TransitDataRepository. The header is read eagerly. The long name and the
 * shape and trip data are parsed on demand by selecting the route in the reader again.
 */
public class Route implements Comparable<Route> {
    private int color;
    private short order;
    private ShapeGroup[] groups;
    private TransitDataRepository reader;
    private byte type;
    private String headsign;
    private String shortName;
    private String longName;

    private static class Segment {

        private short[] pattern;
        private short[] tripOffset;
        private short[] timeDeltas;
        private short[] stopIds;

        public Segment(short[] stopIds, short[] pattern, short[] tripOffset, short[] timeDeltas) {
            this.stopIds = stopIds;
            this.tripOffset = tripOffset;
            this.timeDeltas = timeDeltas;
            this.pattern = pattern;
        }
    }

    private static class ShapeGroup {
        private short[] stopIndexes;
        private Segment[] segments;

        private ShapeGroup(short[] shape) {
            stopIndexes = shape;
        }
    }

    /**
     * Header fields are read in a fixed order: type, hue byte, headsign index, short name, long
     * name. parse repeats this order to skip past them. A headsign index of 0 means none;
     * otherwise it is 1-based into headsigns.
     */
    Route(TransitDataRepository reader, short order, String[] headsigns) {
        this.reader = reader;
        this.order = order;
        type = reader.readByte();
        // The hue byte 0..255 is scaled to 0..360 degrees, e.g. 128 gives about 180.7. The value
        // component is fixed at 0.6.
        color = Color.HSVToColor(new float[]{reader.readUnsignedByte() * 360 / 255.0F, 1.0F, 0.6F});
        int headsignsIndex = reader.readVarInt();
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
     * Reads this route again from its start. lazyParse1 loads the long name, lazyParse2 the stop
     * list of each shape group, and lazyParse3 (only together with lazyParse2) the trip data of
     * every group. Each lazyParse2 call creates groups anew, replacing segments loaded earlier.
     */
    private void parse(boolean lazyParse1, boolean lazyParse2, boolean lazyParse3) {
        reader.selectRoute(order);
        // Skips the header fields already held, in constructor order.
        reader.readByte();
        reader.readUnsignedByte();
        reader.readVarInt();
        reader.readString();
        if (lazyParse1) {
            String longName = reader.readString();
            this.longName = longName;
        }
        if (lazyParse2) {
            if (!lazyParse1) {
                // Advances past the field that lazyParse1 would have read, so the group count
                // comes next.
                reader.skipString();
            }

            groups = new ShapeGroup[reader.readVarInt()];

            for (int i = 0; i < groups.length; i++) {
                int nbStops = reader.readVarInt();
                short[] stopIds = new short[nbStops];
                for (int j = 0; j < nbStops; j++) {
                    stopIds[j] = reader.readShort();
                }
                groups[i] = new ShapeGroup(stopIds);
            }

            if (lazyParse3) {
                for (int i = 0; i < groups.length; i++) {
                    List<Segment> segments = new ArrayList<>();
                    int numTrips = reader.readVarInt();

                    Segment[] timeData = new Segment[numTrips];
                    short[] prevPattern = null;
                    short[] pattern;
                    short pos;
                    short[] tripOffset;
                    int stopIdx = groups[i].stopIndexes.length;

                    for (int j = 0; j < numTrips; j++) {
                        // Bit 0 selects extended mode; the remaining bits give the number of
                        // segments that follow this trip.
                        int header = reader.readVarInt();
                        int compact = header & 1;
                        int length;

                        // Extended mode stores 2n-3 interleaved values for n stops, e.g. 5 stops
                        // give 7 entries instead of 4.
                        if (compact != 0) { // Extended mode
                            length = stopIdx * 2 - 3;
                        } else {
                            length = stopIdx - 1;
                        }

                        pattern = new short[length];

                        // Trip pattern RLE; a value below -1 repeats that many entries of the previous pattern
                        int k = 0;
                        for (; k < length; ++k) {
                            pattern[k] = (short) reader.readByte();
                            // 127 is an escape: the real value is 127 plus the varint that
                            // follows.
                            if (pattern[k] == 127) {
                                pattern[k] += (short) reader.readVarInt();
                            }
                            // Copies from the previous trip at the same positions, so the first
                            // trip of a group can't use this, and the run must fit both patterns.
                            // The loop's ++k then lands just after the copied run.
                            if (pattern[k] < -1) {
                                int repeat = -pattern[k];
                                for (int l = 0; l < repeat; l++) {
                                    pattern[k + l] = prevPattern[k + l];
                                }
                                k += repeat - 1;
                            }
                        }

                        // Trip run times for entire route
                        pos = 0;
                        tripOffset = new short[stopIdx];
                        int skipped = 0;

                        short[] pattern2;

                        if (compact != 0) {
                            pattern2 = new short[k];
                        } else {
                            pattern2 = pattern;
                        }

                        for (; skipped < length; skipped++) {
                            pos += pattern[skipped];

                            // In extended mode, even entries go to tripOffset and odd entries to
                            // pattern2, both as running sums over all entries.
                            if (compact != 0) {
                                if (skipped % 2 == 0) {
                                    // Even, goes in the offset array
                                    tripOffset[skipped / 2 + 1] = pos;
                                } else {
                                    pattern2[skipped / 2 + 1] = pos;
                                }
                            } else {
                                tripOffset[skipped + 1] = pos;
                            }
                        }

                        if (compact != 0) {
                            pattern2[stopIdx - 1] = tripOffset[stopIdx - 1];
                        }

                        short[] timeDeltas;
                        short[] stopIds;
                        // Each segment shares this trip's pattern and offsets but has its own
                        // service ids and start times.
                        for (int offset = 0; offset < (header >> 1); offset++) {
                            // Service ids: an unsigned byte count, then one varint per id.
                            int nstops = reader.readUnsignedByte();
                            stopIds = new short[nstops];
                            for (int l = 0; l < nstops; l++) {
                                stopIds[l] = (short) reader.readVarInt();
                            }

                            // Start times are delta-coded, e.g. 360, 30, 30 give 360, 390, 420.
                            // They are summed in a short.
                            int ntimes = reader.readVarInt();
                            timeDeltas = new short[ntimes];
                            short counter = 0;
                            for (int l = 0; l < ntimes; l++) {
                                timeDeltas[l] = counter += (short) reader.readVarInt();
                            }
                            segments.add(new Segment(stopIds, pattern, tripOffset, timeDeltas));
                        }
                        // Kept for the repeat codes of the next trip in this group.
                        prevPattern = pattern;
                    }
                    groups[i].segments = segments.toArray(new Segment[segments.size()]);
                }
            }
        }
    }

    /**
     * True when the time was already seen. Set.add records it, so the first entry with a given
     * time is kept.
     */
    private static boolean isDuplicateTime(Set set, TimeEntry entry) {
        return !set.add(entry.getTime());
    }

    private TimeEntry.Entries dedupeByTime(TimeEntry.Entries times) {
        Set uniqueTimes = new HashSet();
        // removeIf needs API 24; on older versions the list is returned with its duplicates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            times.removeIf(entry -> isDuplicateTime(uniqueTimes, entry));
        }
        return times;
    }

    /**
     * Collects, for one day, the trips that pass the origin and later the destination (or the
     * group's last stop when there is no destination). Times are absolute minutes: day*1440 plus
     * the segment start time. groups and segments must already be loaded.
     */
    public TimeEntry.Entries getTimesFrom(StopInfo origin, StopInfo destination, int day) {
        // Caches isOpenAt per service id for this day.
        Map<Short, Boolean> stop_dates = new HashMap<>();
        short origin_stop = origin.getStopId();
        short dest_stop = destination != null ? destination.getStopId() : 0;
        TimeEntry.Entries departureTimes = new TimeEntry.Entries(day * 1440);
        for (ShapeGroup stopIndex : groups) {
            int ntrips = stopIndex.stopIndexes.length;
            int oStopIndex = -1;
            for (int j = 0; j < ntrips; j++) {
                boolean oStop = false;
                short stopId = stopIndex.stopIndexes[j];
                // Checked before the origin test, so a stop is never its own destination. A pair
                // only counts when the origin came earlier in the group.
                if (oStopIndex != -1 && (destination != null ? stopId == dest_stop : j == ntrips - 1)) {
                    oStop = true;
                }
                // Destination (or last stop) reached after the origin: collect the active trips' times
                if (oStop) {
                    Segment[] segments = stopIndex.segments;
                    for (Segment segment : segments) {
                        // Times are added once per open service id, so a segment with several open
                        // ids repeats them. dedupeByTime removes those repeats.
                        for (short stop_id : segment.stopIds) {
                            boolean active_stop;
                            if (stop_dates.containsKey(stop_id)) {
                                active_stop = stop_dates.get(stop_id);
                            } else {
                                active_stop = reader.getServiceCalendar(stop_id).isOpenAt(day);
                                stop_dates.put(stop_id, active_stop);
                            }
                            if (active_stop) {
                                for (short timeDelta : segment.timeDeltas) {
                                    departureTimes.add(new TimeEntry(reader, this,
                                            stopIndex.stopIndexes, oStopIndex, j,
                                            day * 1440 + timeDelta, segment.tripOffset));
                                }
                            }
                        }
                    }
                    // Reset so a later visit to the origin in the same group can start another
                    // pair.
                    oStopIndex = -1;
                    continue;
                }
                if (stopId == origin_stop) {
                    oStopIndex = j;
                }
            }
        }
        Collections.sort(dedupeByTime(departureTimes));
        return departureTimes;
    }

    /**
     * Stops are matched by name only, against the first stop of a group.
     */
    private boolean sameStopAs(StopInfo stop, List<StopInfo> stops) {
        return stop.getName().equals(stops.get(0).getName());
    }

    /**
     * Merges the stops of all shape groups into an ordered list of same-named stop groups. The
     * first shape sets the order. Later shapes are folded in, reversed when they match better
     * backwards.
     */
    public List<List<StopInfo>> groupStops() {
        if (groups == null) {
            parse(false, true, true);
        }

        int lastFreq = 0;
        List<List<StopInfo>> stops = new ArrayList<>();
        for (ShapeGroup s : groups) {
            int freq = 0;
            // If this group runs fewer than 20% of the first group's trips (e.g. rare branch or extension of the route),
            // skip merging stops and return immediately
            for (Segment t : s.segments) {
                freq += t.timeDeltas.length;
            }

            if (!stops.isEmpty()) {
                // Returns rather than skipping this group, so every group after a rare one is left
                // out too. Example: if the first group has 100 trips, a group with 19 ends the
                // merge.
                if (freq < lastFreq * 0.2F) {
                    return stops;
                }

                int stopCount = stops.size();
                int routeStopCount = s.stopIndexes.length;
                StopInfo[] routeStops = new StopInfo[routeStopCount];
                for (int i = 0; i < routeStopCount; i++) {
                    routeStops[i] = reader.getStop(s.stopIndexes[i]);
                }

                int stopsFound = 0, reverseStopsFound = 0;

                // Coarse: count matches between this group's stops and the grouped stops,
                // first in route order, then in reverse order
                for (int route = 0; route < 2; route++) {
                    int routeStartStop = 0;
                    int lastIndex = 0;

                    // Each pass resumes from the last match. A route stop with no match is
                    // skipped, and the search restarts from there.
                    while (routeStartStop < routeStopCount) {
                        int lastStartRaw = lastIndex;

                        // Crawls until we find a group that matches
                        while (lastIndex < stopCount) {
                            if (routeStartStop >= routeStopCount) {
                                break;
                            }
                            if (sameStopAs(routeStops[(route == 0) ? routeStartStop : (routeStopCount - 1 - routeStartStop)], stops.get(lastIndex))) {
                                lastStartRaw = lastIndex + 1;
                                if (route == 0) {
                                    stopsFound++;
                                } else {
                                    reverseStopsFound++;
                                }
                                routeStartStop++;
                            } else {
                                lastIndex++;
                            }
                        }

                        lastIndex = lastStartRaw;
                        routeStartStop++;
                    }
                }

                // On a tie the route order is kept.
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
                for (int route = 0; route < routeStopCount; route++) {
                    int currentIndex = -1;

                    // Crawls until we find a group that matches
                    for (int search = start; search < stopCount; search++) {
                        if (sameStopAs(routeStops[route], stops.get(search))) {
                            currentIndex = search;
                            break;
                        }
                    }

                    // Crawls back to check all previous stops
                    if (currentIndex == -1) {
                        for (int search = start - 1; search >= 0; search--) {
                            if (sameStopAs(routeStops[route], stops.get(search))) {
                                currentIndex = search;
                                break;
                            }
                        }
                    }

                    if (currentIndex != -1) {
                        List<StopInfo> stopList = stops.get(currentIndex);
                        // A stop already in the group is not added twice.
                        if (!stopList.contains(routeStops[route])) {
                            stopList.add(routeStops[route]);
                        }
                        start = currentIndex + 1;
                    } else {
                        List<StopInfo> stopList = new ArrayList<>();
                        stopList.add(routeStops[route]);
                        stops.add(Math.min(stopCount, start + 1), stopList);
                        stopCount++;
                        start++;
                    }
                }
            } else {
                for (short stop : s.stopIndexes) {
                    List<StopInfo> stopList = new ArrayList<>();
                    stopList.add(reader.getStop(stop));
                    stops.add(stopList);
                }
                // Only the first group sets the reference trip count.
                lastFreq = freq;
            }
        }

        return stops;
    }

    @Override
    public int compareTo(Route otherRoute) {
        // Both orders are shorts, so the difference cannot overflow.
        return order - otherRoute.order;
    }

    public String getLongName() {
        if (longName == null) {
            parse(true, false, false);
        }

        return longName;
    }

    /**
     * Times are absolute minutes (day*1440 plus minute of day). Returns the departures at or after
     * time. Any exception during loading or lookup yields an empty list.
     */
    public TimeEntry.Entries getDepartureTimes(StopInfo origin, StopInfo destination, int time, boolean find_future) {
        try {
            // An empty groups array throws here and takes the empty-result path.
            if (groups == null || groups[0].segments == null) { // load trips lazily if needed
                parse(false, true, true);
            }
            // Example: 1500 is day 1, minute 60.
            int day = time / 1440;
            int minuteOfDay = time % 1440;
            TimeEntry.Entries fallbackTimes = new TimeEntry.Entries(time);
            for (TimeEntry departureTime : getTimesFrom(origin, destination, day)) {
                fallbackTimes.add(departureTime);
            }
            if (!fallbackTimes.isEmpty()) {
                // Entries are sorted, so dropping from the front leaves only those at or after
                // time.
                while ((!fallbackTimes.isEmpty()) && (fallbackTimes.get(0).getTime() < time)) {
                    fallbackTimes.remove(0);
                }
                if (fallbackTimes.size() < 40 && find_future) {
                    // After minute 1080 (18:00), with fewer than 40 left, the next day's
                    // departures up to noon of that day are appended. Example: day 1 gives a
                    // cutoff of 3600.
                    if(minuteOfDay > 1080) {
                        int early_cutoff = (day + 1) * 1440 + 720;
                        for (TimeEntry e : getTimesFrom(origin, destination, day + 1)) {
                            if (e.getTime() > early_cutoff) {
                                break;
                            } else {
                                fallbackTimes.add(e);
                            }
                        }
                    }
                }
            } else if(find_future) {
                // Only reached when the day has no departures at all, not when they are merely all
                // past. The next day's departures are appended, stopping at the first one before
                // that day's start.
                int early_cutoff = (day + 1) * 1440;
                for (TimeEntry e : getTimesFrom(origin, destination, day + 1)) {
                    if (e.getTime() < early_cutoff) {
                        break;
                    } else {
                        fallbackTimes.add(e);
                    }
                }
            }
            return fallbackTimes;
        } catch (Exception ex) {
            return new TimeEntry.Entries(time);
        }
    }
}
