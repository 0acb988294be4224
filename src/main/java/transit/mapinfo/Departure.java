package transit.mapinfo;

import android.graphics.Color;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import transit.StopInfo;

/**
 * One departure. time is when it leaves (the real time when known); a departure without a time
 * shows empty time texts. Lists group departures by
 * direction, then by stopCode; symbol is the badge text of a departure row.
 */
public class Departure implements Comparable<Departure> {
    public Date time;
    public Date scheduledTime;
    public Date realTime;
    public String direction;
    public String stopCode;
    public String destination;
    public String id;
    public String platform;
    public String symbol;
    public int textColor = Color.WHITE;
    public int backgroundColor = Color.DKGRAY;

    /**
     * A server departure of one route: it is listed by direction, then by stop.
     */
    public Departure(Date scheduledTime, Date realTime, String direction, String stopCode, String destination,
                     String id, String platform) {
        this.scheduledTime = scheduledTime;
        this.realTime = realTime;
        // The real time wins when known; otherwise the scheduled time is used.
        this.time = realTime != null ? realTime : scheduledTime;
        this.direction = direction;
        this.stopCode = stopCode;
        this.destination = destination;
        this.id = id;
        this.platform = platform;
        // The badge shows the stop code.
        this.symbol = stopCode;
    }

    /**
     * A timetable departure at one stop, its time as local "yyyy-MM-dd'T'HH:mm:ss" text: it is
     * listed by the route's ends ("first stop - last stop"), then by route name, in the route's
     * color.
     */
    public Departure(String time, String routeName, List<List<StopInfo>> stops, int color) {
        try {
            // Parsed in the device's default zone, so the text counts as local wall-clock time.
            // Text that cannot be parsed leaves all three times null, and the texts come out
            // empty.
            this.time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(time);
        } catch (ParseException e) {
            this.time = null;
        }
        this.scheduledTime = this.time;
        this.realTime = this.time;
        // Needs at least one group, and the first and last groups must each be non-empty, or get
        // throws IndexOutOfBoundsException.
        this.direction = stops.get(0).get(0).getName() + " - " + stops.get(stops.size() - 1).get(0).getName();
        this.stopCode = routeName;
        this.symbol = routeName;
        this.backgroundColor = color;
    }

    public String getDepartureTimeText() {
        return format("HH:mm", time);
    }

    public String getScheduledTimeText() {
        return format("HH:mm", scheduledTime);
    }

    public String getDateText() {
        return format("dd MMM", time);
    }

    private static String format(String pattern, Date date) {
        // The default locale sets month names, for example "25 déc." or "25 Dec".
        return date == null ? "" : new SimpleDateFormat(pattern, Locale.getDefault()).format(date);
    }

    @Override
    public int compareTo(Departure other) {
        // Both times must be non-null: sorting a departure without a time throws
        // NullPointerException.
        return time.compareTo(other.time);
    }
}
