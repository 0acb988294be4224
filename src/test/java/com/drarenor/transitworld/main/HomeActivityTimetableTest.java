/*
 * A single Robolectric test runs the splash screen into home with online mode off, sends a fixed
 * GPS location, and checks the lines listed nearby before and after a departure time is picked in
 * the date picker. waitForRows sends the location again and runs the main looper until the list is
 * ready. find locates the picker and its OK button by walking the view tree.
 */
package com.drarenor.transitworld.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.drarenor.transitworld.SplashScreen;
import com.drarenor.transitworld.parisp.R;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Date;

import transit.mapinfo.Departure;
import transit.mapinfo.Line;

/** The home screen's departures from the bundled timetables (online mode off), near the location fix. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTimetableTest {

    @Test
    public void listsTheFeedsLinesNearTheLocationAndRecomputesThemForAPickedTime() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Location permission and a finished onboarding are set before the splash runs, as on a
        // later launch.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("ON_BOARDING", 0).edit().putBoolean("IS_ONBOARDING_DONE", true).commit();
        AppPrefs.setOnlineMode(app, false);
        AppPrefs.setLastDbUpdateTime(app, System.currentTimeMillis());   // no data update check

        Robolectric.buildActivity(SplashScreen.class).setup();
        // Home is built from the intent the splash started, so it gets whatever that intent
        // carries.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        ListView list = home.findViewById(R.id.lvExp);
        // Near Square Belvedere (M7's end).
        ListAdapter rows = waitForRows(app, list, null);
        assertEquals("Square Belvedere", ((Line) rows.getItem(0)).name);
        for (int i = 0; i < rows.getCount(); i++) {
            // distance is a string; each row's value must parse as an integer no greater than
            // 1000.
            assertTrue(Integer.parseInt(((Line) rows.getItem(i)).distance) <= 1000);
        }

        // Leave at Wednesday 3 March 2027, 08:00.
        home.findViewById(R.id.timeSetupView).performClick();
        ViewGroup content = home.findViewById(android.R.id.content);
        Calendar picked = Calendar.getInstance();
        // clear() zeroes every field, so seconds and milliseconds are 0; the month constant counts
        // from zero.
        picked.clear();
        picked.set(2027, Calendar.MARCH, 3, 8, 0);
        // The picker's default date is set directly instead of scrolling its wheels.
        find(content, SingleDateAndTimePicker.class, null).setDefaultDate(picked.getTime());
        find(content, Button.class, home.getString(R.string.ok)).performClick();
        // This time the wait also needs the first departure of the first row to be at or after the
        // picked time.
        rows = waitForRows(app, list, picked.getTime());
        assertTrue(((TextView) home.findViewById(R.id.departureTimeText)).getText().toString().startsWith("08:00"));
        Line belvedere = (Line) rows.getItem(0);
        assertEquals("Square Belvedere", belvedere.name);
        Departure next = belvedere.departures.get(0);
        // Symbol, date text and departure time text joined by spaces, e.g. "M7" + "03 Mar" +
        // "08:00".
        assertEquals("M7 03 Mar 08:00", next.symbol + " " + next.getDateText() + " " + next.getDepartureTimeText());
    }

    /** Gives the location fix and runs the main looper until the list shows departures from the given time on. */
    private static ListAdapter waitForRows(Context context, ListView list, Date from) throws InterruptedException {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Up to 100 rounds with a 50 ms sleep each, about 5 seconds plus looper time, before the
        // test fails.
        for (int round = 0; round < 100; round++) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(48.8609);
            fix.setLongitude(2.3497);
            // The location is rebuilt each round with the current time, so each one is fresh.
            fix.setTime(System.currentTimeMillis());
            Shadows.shadowOf(locationManager).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
            ListAdapter rows = list.getAdapter();
            // With from null, any non-empty list is accepted; otherwise the first row's first
            // departure time must not be before from.
            if (rows != null && rows.getCount() > 0 && (from == null
                    || !((Line) rows.getItem(0)).departures.get(0).time.before(from))) {
                return rows;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no departures listed");
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Pre-order depth-first search, where the view itself is tested before its children and
        // the first match wins; when text is given, the view is cast to TextView, so type must be
        // a TextView kind such as Button.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Returns null when nothing in the tree matches.
        return null;
    }
}
