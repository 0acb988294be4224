package transit;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Service-time helpers. A service time is absolute minutes on the device's wall clock:
 * day * 1440 + minute of day, days counted from 1970-01-01.
 */
public class TimeUtils {

    public static int toServiceTime(Date date) {
        // Adds the zone offset at that instant, DST included, so the minutes count wall-clock
        // time. At UTC+1, 00:30 local is 1410 minutes into the previous UTC day plus 60, which
        // gives minute 30 of the local day.
        return (int) ((date.getTime() + TimeZone.getDefault().getOffset(date.getTime())) / 60000L);
    }

    /** The day as yyyyMMdd, e.g. 20261225, as the holidays list writes it. */
    public static int getDayCode(int time) {
        return Integer.parseInt(format("yyyyMMdd", time));
    }

    /**
     * The weekday, 1 Sunday .. 7 Saturday as Calendar.DAY_OF_WEEK counts: 1-based into the
     * alternate dates.
     */
    public static int getScheduleIndex(int time) {
        // 1970-01-01, day 0, was a Thursday: (0 + 4) % 7 + 1 = 5, which is Thursday in Calendar
        // counting.
        return (time / 1440 + 4) % 7 + 1;
    }

    /** A yyyyMMdd date to the service time of its midnight. */
    public static int parseTimeOffset(String date) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.clear();
        calendar.set(Integer.parseInt(date.substring(0, 4)), Integer.parseInt(date.substring(4, 6)) - 1,
                Integer.parseInt(date.substring(6, 8)));
        return (int) (calendar.getTimeInMillis() / 60000L);
    }

    /** The service time as the departures' date text, yyyy-MM-dd'T'HH:mm:ss. */
    public static String formatTime(int time) {
        return format("yyyy-MM-dd'T'HH:mm:ss", time);
    }

    private static String format(String pattern, int time) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // UTC, because the service time already holds the wall-clock offset; the default zone
        // would add it twice.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The long multiplier keeps minutes times 60000 from overflowing int.
        return format.format(new Date(time * 60000L));
    }
}
