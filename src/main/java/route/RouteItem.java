/*
 * Holds one route as the fields of the server's answer and turns them into display text and map
 * objects. Times and duration are formatted on each call through AppPrefs and
 * RoutePlannerActivity, the segments supply the share text, and the path list feeds the map
 * bounds, the polyline and the end markers. The start and destination names stay null until their
 * setters are called.
 */
package route;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.drarenor.transitworld.main.AppPrefs;
import com.drarenor.transitworld.main.RoutePlannerActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One route found by the server: its legs, times, duration, fare and the path drawn on the map.
 * The start and destination names are the user's places, set when the answer arrives.
 */
public class RouteItem {
    private String startTime;
    private String endTime;
    private int duration;
    private String fare;
    private String departureNote;
    private List<RouteSegment> segments;
    private List<LatLng> path;
    private String startName;
    private String destinationName;

    public List<RouteSegment> getSegments() {
        return segments;
    }

    public String getStartTime() {
        return formatTime(startTime);
    }

    public String getEndTime() {
        return formatTime(endTime);
    }

    public String getTimeText() {
        return AppPrefs.formatDuration(duration);
    }

    /**
     * Returns empty text when there is no fare; otherwise a fare such as "2.10" becomes " · 2.10",
     * with a middle dot separator ahead of it.
     */
    public String getCostText() {
        if (fare == null || fare.isEmpty()) {
            return "";
        }
        return " \u00b7 " + fare;
    }

    public String getDepartureNote() {
        return departureNote;
    }

    public String getStartAddress() {
        return startName;
    }

    public String getDestinationAddress() {
        return destinationName;
    }

    public void setStartName(String startName) {
        this.startName = startName;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public String getShareText(Context context) {
        StringBuilder text = new StringBuilder();
        // Produces a header line with the arrow, then a line such as 08:30 - 09:05 followed by the
        // duration, then each segment's description as the segment gives it.
        text.append(startName).append(" \u2192 ").append(destinationName).append("\n");
        text.append(getStartTime()).append(" - ").append(getEndTime()).append(" (").append(getTimeText()).append(")\n");
        for (RouteSegment segment : segments) {
            text.append(segment.getDescription(context, false, null));
        }
        return text.toString();
    }

    public LatLngBounds getBounds() {
        // LatLngBounds.Builder.build() throws IllegalStateException when no point was included, so
        // path must not be empty.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (LatLng point : path) {
            builder.include(point);
        }
        return builder.build();
    }

    public List<PolylineOptions> getPolylines() {
        List<PolylineOptions> polylines = new ArrayList<>();
        // A single opaque blue line, 0xff1976d2 in ARGB, 8 px wide.
        polylines.add(new PolylineOptions().addAll(path).color(0xff1976d2).width(8f));
        return polylines;
    }

    public List<MarkerOptions> getMarkers(Context context) {
        List<MarkerOptions> markers = new ArrayList<>();
        // The first and last path points mark the start and the destination, so path needs at
        // least one point.
        markers.add(new MarkerOptions().position(path.get(0)).title(startName));
        markers.add(new MarkerOptions().position(path.get(path.size() - 1)).title(destinationName));
        return markers;
    }

    // Shows a server time such as "08:30" in the user's 12 or 24 hour format, as TransitDetail does.
    private static String formatTime(String time) {
        try {
            Date date = AppPrefs.getTimeFormat(time).parse(time);
            return RoutePlannerActivity.getTimeFormat().format(date);
        } catch (Exception exp) {
            return time;
        }
    }
}
