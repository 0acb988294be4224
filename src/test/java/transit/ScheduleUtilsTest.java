package transit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarenor.transitworld.parisp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import loader.DataLoader;
import transit.mapinfo.Line;

/** Nearby departures from the bundled timetables; expected times are those of stubs/server/gtfs/stop_times.txt. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleUtilsTest {

    /** Lines near lat/lon at the service time of that local day and minute. */
    private static List<Line> find(float lat, float lon, LocalDate day, int hour, int minute) {
        Context context = RuntimeEnvironment.getApplication();
        // The archive is unpacked on every call, so each find reads the bundled timetables.
        DataLoader.unpackAsset(context, "gtfs.zip");
        List<String> alternateDates = Arrays.asList(context.getString(R.string.alternateDates).split(","));
        // Minutes since the epoch on the local day: 2027-03-03 08:00 gives 20880 × 1440 + 480 =
        // 30067680, well inside int.
        int time = (int) day.toEpochDay() * 1440 + hour * 60 + minute;
        return ScheduleUtils.findNearbyStopTimes(new TransitDataRepository(context), lat, lon, time, alternateDates);
    }

    /** The first n departures of the line as "route day time". */
    private static String first(Line line, int n) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            texts.add(line.departures.get(i).symbol + " " + line.departures.get(i).getDateText() + " " + line.departures.get(i).getDepartureTimeText());
        }
        return String.join(", ", texts);
    }

    @Test
    public void listsTheStopsNearAPointWithTheirNextDepartures() {
        // Wednesday 08:00 at Place des Horloges: the ten stops within 1 km, nearest first.
        List<Line> lines = find(48.8566f, 2.3522f, LocalDate.of(2027, 3, 3), 8, 0);
        // Exactly ten stops lie within 1 km, listed nearest first.
        assertEquals(10, lines.size());
        assertEquals("Place des Horloges", lines.get(0).name);
        assertEquals("Quai des Lanternes", lines.get(1).name);
        // One stop's departures merge every route serving it, ordered by time.
        assertEquals("21 03 Mar 08:08, M1 03 Mar 08:37, M1 03 Mar 08:50, 21 03 Mar 09:21", first(lines.get(0), 4));
        assertEquals("M7 03 Mar 08:04, 21 03 Mar 08:11, M7 03 Mar 08:15", first(lines.get(1), 3));
        // Wednesday 08:00 at Square Belvedere (M7's end): its weekday trips every hour.
        lines = find(48.8609f, 2.3497f, LocalDate.of(2027, 3, 3), 8, 0);
        assertEquals("Square Belvedere", lines.get(0).name);
        assertEquals("M7 03 Mar 08:00, M7 03 Mar 09:00", first(lines.get(0), 2));
        // 8 km away: no stop within 1 km.
        assertTrue(find(48.93f, 2.25f, LocalDate.of(2027, 3, 3), 8, 0).isEmpty());
    }

    @Test
    public void followsTheServiceCalendarPastMidnightAndOnWeekends() {
        // Friday 23:50: Friday's trips past midnight (24:36, 24:50), then Saturday's weekend trips.
        Line horloges = find(48.8566f, 2.3522f, LocalDate.of(2027, 3, 5), 23, 50).get(0);
        // Trips timed 24:36 and 24:50 appear as 00:36 and 00:50 dated the next day, then the
        // listing jumps to Saturday's first weekend trips.
        assertEquals("M1 05 Mar 23:50, M1 06 Mar 00:36, M1 06 Mar 00:50, M1 06 Mar 07:07, M1 06 Mar 07:25", first(horloges, 5));
        // Saturday 10:00: weekend trips only (the weekday M1 at 10:37 is not listed).
        horloges = find(48.8566f, 2.3522f, LocalDate.of(2027, 3, 6), 10, 0).get(0);
        // The service calendar removes weekday trips on Saturday.
        assertEquals("21 06 Mar 10:06, M1 06 Mar 10:07, M1 06 Mar 10:25, 21 06 Mar 10:28, M1 06 Mar 11:37", first(horloges, 5));
    }
}
