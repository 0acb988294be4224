/*
 * Turns a departures API response into Line objects whose departures are sorted and then grouped
 * by direction and stop code, prunes departures whose real time has passed, builds the signed
 * request URL, and resolves coordinates to an address line off the main thread. buildDepartures
 * and removeExpired both end by calling groupDepartures, which rebuilds line.dirDepartures from
 * line.departures, so that map matches the list only after one of them runs. Dates are written and
 * read with one pattern, yyyy-MM-dd'T'HH:mm:ss in the US locale. ReverseGeocodeTask runs
 * reverseGeocode in the background and hands its text to an AddressCallback.
 */
package app.timetable;

import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Build;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import com.drarenor.transitworld.main.AppPrefs;
import api.DeparturesResponse;
import api.RouteEntry;
import api.RouteInfo;
import api.Schedule;
import transit.mapinfo.Departure;
import transit.mapinfo.Line;

public class DepartureHelper {

    /**
     * The key is computed from the same lat, lng and formatted time that go into the query, so
     * after the zero-longitude swap both use 0.0001; lat 48.85 with lng 0 yields
     * lat=48.85&lon=1.0E-4, as String.valueOf writes 0.0001 in exponent form.
     */
    public static String buildRequestUrl(String base, double lat, double lng, Date time) {

        String url;
        //Hack to avoid 0 values in longitude degrees
        if (lng==0d) lng=0.0001;
        url = base
                + "lat=" + String.valueOf(lat)
                + "&lon=" + String.valueOf(lng)
                + "&time=" + formatDate(time) + "&key="
                + AppPrefs.computeSignature(lat, lng, formatDate(time))
                + "&city=paris";

        return url;
    }

    /**
     * Edits the given lines in place and returns the same list. Departures with a null real time
     * are kept; the iterator's remove avoids a ConcurrentModificationException while dropping
     * those already before now.
     */
    public static ArrayList<Line> removeExpired(ArrayList<Line> lines, Date now) {
        Line currentLine;
        for (int i = 0; i < lines.size(); i++) {
            currentLine = lines.get(i);
            Iterator<Departure> it = currentLine.departures.iterator();
            while (it.hasNext()) {
                Departure dep = it.next();
                if (dep.realTime != null && dep.realTime.before(now))
                    it.remove();
            }
            groupDepartures(currentLine);
        }
        return lines;
    }

    /**
     * Returns an empty list when the response has no routes. Each route becomes a Line from its
     * RouteInfo, with the numeric id turned into text, and a route whose schedules all lie before
     * now is left out.
     */
    public static ArrayList<Line> buildDepartures(DeparturesResponse depResp, Date now) {

        ArrayList<Line> lines = new ArrayList<>();

        if (depResp.getRoutes() != null) {
            for (RouteEntry routeEntry : depResp.getRoutes()) {

                Line line;
                RouteInfo routeInfo = routeEntry.getRouteInfo();
                line = Line.create("", routeInfo.getName(), routeInfo.getId() + "", "", routeInfo.getType(), routeInfo.getColor(), true);


                List<Departure> departures = new ArrayList<>();

                for (Schedule schedule : routeEntry.getTimetable().getSchedules()) {

                    // parseDate gives null for text that does not match the pattern, so such a
                    // time is kept as null rather than failing the whole response.
                    Date scheduledTime = parseDate(schedule.getScheduledTime());
                    Date realTime = parseDate(schedule.getRealTime());

                    //Discard previous departures:
                    if (realTime != null && realTime.before(now)) continue;

                    departures.add(new Departure(
                            scheduledTime, realTime,
                            schedule.getDirection(),
                            schedule.getStopCode(),
                            schedule.getDestination(),
                            schedule.getId(),
                            schedule.getPlatform()));

                }

                if (departures.size() > 0) {
                    line.departures.addAll(departures);
                    line.realtime = true;
                    // Sorting by Departure's natural order before grouping keeps every per-stop
                    // list in that same order.
                    Collections.sort(line.departures);
                    groupDepartures(line);
                    lines.add(line);
                }

            }
        }

        return lines;

    }

    /**
     * Requests one address and returns its first address line, or an empty string when no line is
     * available or any exception is thrown, which is printed.
     */
    private static String reverseGeocode(Geocoder geocoder, double lat, double lng) {
        List<Address> addresses;
        String result = "";
        try {
            addresses = geocoder.getFromLocation(lat, lng, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                if (returnedAddress.getMaxAddressLineIndex() >= 0)
                    result = returnedAddress.getAddressLine(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces line.dirDepartures with a fresh map keyed by direction, then stop code, both in
     * TreeMap string order. Only departures with a real time are grouped, and those earlier than
     * the current clock, read here rather than passed in, are skipped.
     */
    public static void groupDepartures(Line line) {
        List<Departure> lineDepartures = line.departures;
        TreeMap<String, TreeMap<String, List<Departure>>> dirDepartures =
                new TreeMap<>();
        line.dirDepartures = dirDepartures;
        for (int i = 0; i < lineDepartures.size(); i++) {
            Departure d = lineDepartures.get(i);
            if (d.realTime != null) {
                //Omit expired departures
                if ((new Date()).getTime() > d.realTime.getTime()) continue;
                TreeMap<String, List<Departure>> stopDepartures =
                        new TreeMap<>();
                // The first departure of a direction creates its inner map; later ones append to
                // that direction's list for their stop code, creating the list on first sight.
                if (dirDepartures.get(d.direction) != null) {
                    TreeMap<String, List<Departure>> existingStopDepartures = dirDepartures.get(d.direction);
                    // computeIfAbsent on Map exists from API level 24 (N); older devices do the
                    // same lookup and insert by hand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        List<Departure> departures =
                                existingStopDepartures.computeIfAbsent(d.stopCode, k -> new ArrayList<>());
                        departures.add(d);
                    } else {
                        if (existingStopDepartures.get(d.stopCode) == null)
                            existingStopDepartures.put(d.stopCode, new ArrayList<>());
                        existingStopDepartures.get(d.stopCode).add(d);
                    }

                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        List<Departure> departures =
                                stopDepartures.computeIfAbsent(d.stopCode, k -> new ArrayList<>());
                        departures.add(d);
                    } else {
                        // stopDepartures is new for this direction, so this put cannot overwrite
                        // an existing list.
                        stopDepartures.put(d.stopCode, new ArrayList<>(Arrays.asList(d)));
                    }
                    dirDepartures.put(d.direction, stopDepartures);
                }
            }
        }
    }

    public static synchronized String formatDate(Date date) {
        // Each call builds a new SimpleDateFormat, so no formatter instance is shared between
        // threads.
        return dateFormat().format(date);
    }

    private static DateFormat dateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
    }

    /**
     * Falls back to black for text Color.parseColor rejects, e.g. "#12".
     */
    public static int parseColor(String color) {
        try {
            return Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return Color.BLACK;
        }
    }

    private static Date parseDate(String date) {
        try {
            return dateFormat().parse(date);
        } catch (ParseException e) {
            return null;
        }
    }


    public interface AddressCallback {
        void onAddressResolved(String address);
    }

    /**
     * Holds the geocoder, coordinates and callback given at construction; the lookup runs in
     * doInBackground and its result, possibly empty, reaches the callback in onPostExecute, so
     * callback must not be null.
     */
    public static class ReverseGeocodeTask extends AsyncTask<Void, Void, String> {

        double latitude;
        double longitude;
        Geocoder geocoder;
        private AddressCallback callback;

        public ReverseGeocodeTask(Geocoder geocoder, double latitude, double longitude,
                                  AddressCallback callback) {
            this.geocoder = geocoder;
            this.latitude = latitude;
            this.longitude = longitude;
            this.callback = callback;
        }

        @Override
        protected String doInBackground(Void... voids) {
            try {
                return reverseGeocode(geocoder, latitude, longitude);
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String address) {
            callback.onAddressResolved(address);
        }
    }

}
