/*
 * Turns repository data into the app's display records: one OfflineDeparture per route, nearby
 * stops with their coming departures, or every stop as a Line. findNearbyStopTimes asks each route
 * at each nearby stop for departures after an absolute minute. When a route has none, it asks
 * again at a time remapped by applyServiceOffset and shifts the shown times by the day difference.
 */
package transit;

import app.offline.OfflineDeparture;
import app.timetable.DepartureHelper;
import com.drarenor.transitworld.main.AppPrefs;
import com.drarenor.transitworld.main.HomeActivity;
import transit.mapinfo.Departure;
import transit.mapinfo.Line;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ScheduleUtils {

    public static ArrayList<OfflineDeparture> toLines(TransitDataRepository gtfsData) {
        ArrayList<OfflineDeparture> lines = new ArrayList<>();
        Route[] routes = gtfsData.getRoutes();
        for (Route route : routes) {
            // getLongName may re-read the route; the color is sent as the decimal string of the
            // packed ARGB int, which is negative for opaque colors.
            OfflineDeparture line = new OfflineDeparture(route.getOrder(),route.getType(),""+route.getColor(),
                    route.getShortName(),route.getLongName(),"");
            lines.add(line);
        }
        return lines;
    }

    /**
     * Maps an absolute minute to the same minute of day plus the parsed offset of a secondary
     * schedule. The schedule index is 1-based into alternateDates. If the list is shorter than that
     * index, the time comes back unchanged. Example: from 3000 with an offset of 0 gives 120.
     */
    private static int applyServiceOffset(int from, List<String> alternateDates) {
        int dayCode = TimeUtils.getDayCode(from);
        int secondaryScheduleIdx = TimeUtils.getScheduleIndex(from);
        // On a listed holiday, when "paris" is among the supported cities, the first alternateDates
        // entry is used.
        if(HomeActivity.supportedCities.contains("paris")  && HomeActivity.holidays.contains(""+dayCode)) {
            secondaryScheduleIdx = 1;
        }
        if(alternateDates.size() >= secondaryScheduleIdx) {
            int alternateDayStart = TimeUtils.parseTimeOffset(alternateDates.get(secondaryScheduleIdx-1));
            from = (from % 1440) + alternateDayStart;
        }
        return from;
    }

    public static ArrayList<Line> findNearbyStopTimes(TransitDataRepository reader, float lat, float lon, int time, List<String> alternateDates) {
        List<NearbyStop> results = reader.findStopsNear(lat, lon,10,1000);
        ArrayList<Line> lines = new ArrayList<>();
        int count = 0;
        for (NearbyStop result : results) {
            StopInfo stopInfo = reader.getStop(result.getIndex());
            AppPrefs.logResponse("GtfsUtils","Stop Name :" + stopInfo.getName());
            Line line = Line.create(""+stopInfo.getStopId(), stopInfo.getName(),
                    ""+result.getDistance(), "",
                    stopInfo.getLatitude(),stopInfo.getLongitude(),false);
            List<Departure> departures = new ArrayList<>();
            Route[] routes = stopInfo.getRoutes();
            for (Route route : routes) {
                TimeEntry.Entries times = route.getDepartureTimes(stopInfo, null, time, true);
                int extraDays = 0;
                // A route with no departures is retried at the alternate schedule's time.
                if (times.size() == 0) {
                    // No departures: retry with the fallback service schedule
                    int fallbackTime = applyServiceOffset(time, alternateDates);
                    // Integer division truncates toward zero; e.g. time 3000 and fallback 120 give
                    // 2 days, which moves fallback times back onto the asked day.
                    extraDays = (time - fallbackTime) / 1440;
                    if(extraDays < 0) {
                        // A negative quotient is pushed one further, e.g. -1 becomes -2.
                        extraDays--;
                    }
                    // Only looks into the following day when the remap kept the same day.
                    times = route.getDepartureTimes(stopInfo, null, fallbackTime,extraDays == 0);
                }
                for (TimeEntry departureTime : times) {
                    // groupStops parses the route's groups on the first call and reuses them after
                    // that.
                    departures.add(new Departure(TimeUtils.formatTime(departureTime.getTime() + extraDays*1440), route.getShortName(),
                            departureTime.getRoute().groupStops(), route.getColor()));
                }
            }
            Collections.sort(departures);
            line.region = stopInfo.getRegion();
            if(departures.size() > 0) {
                count += 1;
                // At most 40 departures per stop, taken after sorting so the earliest are kept.
                if(departures.size() > 40) {
                    departures = new ArrayList<>(departures.subList(0, 40));
                }
                line.departures.clear();
                line.departures.addAll(departures);
                DepartureHelper.groupDepartures(line);
                line.collapsed = false;
                lines.add(line);
            }
            // Stops once 10 stops with departures are collected; stops without departures do not
            // count.
            if(count >= 10) {
                break;
            }
        }
        return lines;
    }

    public static ArrayList<Line> findNearbyStops(TransitDataRepository reader, float lat, float lon) {
        // Longitude comes before latitude here, the reverse of this method's parameters; the sort
        // uses StopInfo's natural ordering.
        reader.setQueryLocation(lon, lat);
        StopInfo[] stopInfos = reader.getAllStops();
        Arrays.sort(stopInfos);
        ArrayList<Line> lines = new ArrayList<>();
        for (StopInfo stopInfo : stopInfos) {
            lines.add(Line.createStop(""+stopInfo.getStopId(), stopInfo.getName(),
                    ""+stopInfo.getNumber(), "", stopInfo.getLatitude(),
                    stopInfo.getLongitude(), stopInfo.getRegion(), stopInfo.getZone()));
        }
        return lines;
    }

}
