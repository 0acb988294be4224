/*
 * Holds the transit data of one leg and formats it for display: times are converted to the
 * planner's time format, platforms and colours get defaults, and getSummary joins line, headsign,
 * departure and arrival into three newline-terminated lines. The time getters write their
 * converted value back into the field, so later reads, including those made by getSummary, return
 * the already reformatted string.
 */
package route;

import android.content.Context;
import android.graphics.Color;

import app.timetable.DepartureHelper;

import com.drarenor.transitworld.main.AppPrefs;
import com.drarenor.transitworld.main.RoutePlannerActivity;
import com.drarenor.transitworld.parisp.R;

import java.util.Date;
import java.util.List;

public class TransitDetail {
    private String arrivalTime;
    private String departureTime;
    private String headsign;
    private String departureStop;
    private String arrivalStop;
    private String departurePlatform;
    private String arrivalPlatform;
    private String lineName;
    private String lineIconUrl;
    private String color;
    private String textColor;
    private int numOfStops;
    private List<String> stops;

    /**
     * The parse format is chosen by AppPrefs from the string itself; on success the field is
     * overwritten with the planner-formatted time, and on any exception the stack trace is printed
     * and the stored string is returned unchanged.
     */
    public String getArrivalTime() {
        try {
            Date date = AppPrefs.getTimeFormat(arrivalTime).parse(arrivalTime);
            arrivalTime = RoutePlannerActivity.getTimeFormat().format(date);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return arrivalTime;
    }

    public String getDepartureTime() {
        try {
            Date date = AppPrefs.getTimeFormat(departureTime).parse(departureTime);
            departureTime = RoutePlannerActivity.getTimeFormat().format(date);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return departureTime;
    }

    /**
     * Returns "" when no platform is set, else " (" plus the formatted departures_platform text
     * plus ")"; the arrival side uses the same departures_platform string resource.
     */
    private String formatArrivalPlatform(Context context) {
        String text = "";
        if (arrivalPlatform != null && !arrivalPlatform.isEmpty()) {
            text = " (" + String.format(context.getResources().getString(R.string.departures_platform), arrivalPlatform) + ")";
        }
        return text;
    }

    private String formatDeparturePlatform(Context context) {
        String text = "";
        if (departurePlatform != null && !departurePlatform.isEmpty()) {
            text = " (" + String.format(context.getResources().getString(R.string.departures_platform), departurePlatform) + ")";
        }
        return text;
    }

    /**
     * For line L and headsign H this yields "L → H", then the leave label with departure time,
     * stop and optional platform, then the arrive label with arrival time, stop and optional
     * platform, each followed by a newline.
     */
    public String getSummary(Context context) {
        String summary = lineName + " \u2192 " + headsign + "\n";

        String from = context.getString(R.string.time_picker_leave) + ": " + getDepartureTime() + " " + departureStop +
                formatDeparturePlatform(context);
        String to = context.getString(R.string.time_picker_arrive) + ": " + getArrivalTime() + " " + arrivalStop +
                formatArrivalPlatform(context);
        summary += from + "\n" + to + "\n";
        return summary;
    }

    public String getArrivalStop() {
        return arrivalStop;
    }

    /**
     * Colour strings go through DepartureHelper.parseColor; a null or empty colour falls back to
     * opaque gray.
     */
    public int getLineColor() {
        if (color == null || color.isEmpty()) {
            return 0xffbcbcbc; // Gray color.
        } else {
            return DepartureHelper.parseColor(color);
        }
    }

    public String getDeparturePlatform() {
        return departurePlatform;
    }

    public String getDepartureStop() {
        return departureStop;
    }

    public String getHeadsign() {
        return headsign;
    }

    public String getLineIconUrl() {
        return lineIconUrl;
    }

    public String getLineName() {
        return lineName;
    }

    /**
     * One less than numOfStops: 5 gives 4 and 0 gives -1, which the adapter treats as no count to
     * print.
     */
    public int getStopCount() {
        return numOfStops - 1;
    }

    public List<String> getStops() {
        return stops;
    }

    /**
     * A null or empty text colour falls back to white, which the adapter pairs with the line
     * colour as a badge background.
     */
    public int getTextColor() {
        if (textColor == null || textColor.isEmpty()) {
            return Color.WHITE;
        } else {
            return DepartureHelper.parseColor(textColor);
        }
    }
}
