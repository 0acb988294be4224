/*
 * Drives the station search list and the lines list over the timetable unpacked from gtfs.zip,
 * then checks what each list shows and the result it returns. The station test hands that result
 * to HomeActivity.onActivityResult and reads the map camera to confirm the tap moved the map. Rows
 * come from getView and are clicked with performItemClick inside tap(). tap() returns the row so
 * its text can be checked.
 */
package com.drarenor.transitworld.main.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarenor.transitworld.main.HomeActivity;
import com.drarenor.transitworld.parisp.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TransitListsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void unpackTimetables() {
        // Runs before each test because Robolectric gives every test a fresh application, so files
        // unpacked by an earlier test are not there.
        loader.DataLoader.unpackAsset(app, "gtfs.zip");
    }

    private static View tap(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        // Row position is also passed as the item id.
        list.performItemClick(row, position, position);
        return row;
    }

    @Test
    public void typedStopNarrowsStationsAndTapMovesHomeThere() {
        Intent request = new Intent(app, TransitStationsListActivity.class).putExtra("lat", 48.8566).putExtra("lng", 2.3522);
        Activity stations = Robolectric.buildActivity(TransitStationsListActivity.class, request).setup().get();
        ListView list = stations.findViewById(R.id.searchList);
        // Twelve stations listed around the lat/lng passed in the intent. The counts are read
        // right after setText, so the filtering must take effect at once.
        assertEquals(12, list.getAdapter().getCount());
        EditText search = stations.findViewById(R.id.searchInput);
        search.setText("Montmartre");
        assertEquals(0, list.getAdapter().getCount());
        // Lowercase "brumes" matching "Gare des Brumes" shows that the search ignores case.
        search.setText("brumes");
        assertEquals(1, list.getAdapter().getCount());
        View row = tap(list, 0);
        assertEquals("Gare des Brumes", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(stations).getResultCode());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The station list's result intent is passed in directly, as the framework would deliver
        // it on return.
        home.onActivityResult(1979, Activity.RESULT_OK, shadowOf(stations).getResultIntent());
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        LatLng target = map[0].getCameraPosition().target;
        // The camera target equals Gare des Brumes' coordinates within 1e-4 degrees.
        assertEquals(48.8712, target.latitude, 1e-4);
        assertEquals(2.3705, target.longitude, 1e-4);
    }

    @Test
    public void linesListShowsTheFeedsRoutesWithNameTypeAndColour() {
        Activity lines = Robolectric.buildActivity(TransitDeparturesListActivity.class).setup().get();
        // The list has no id here, so it is taken as the first child of the content root.
        ListView list = (ListView) ((ViewGroup) lines.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(3, list.getAdapter().getCount());
        String[] names = {"M1", "M7", "21"};
        String[] directions = {"Gare des Brumes - Parc des Hirondelles", "Square Belvedere - Ile aux Peupliers", "Marche aux Fleurs - Avenue des Saules"};
        int[] icons = {R.drawable.ic_subway, R.drawable.ic_subway, R.drawable.ic_bus};
        // Colours are compared by hue only, within 1.5 degrees, so the shown colour may differ in
        // saturation, brightness or alpha. Example: 0xFFCD00 has hue 60 × 205 / 255 ≈ 48.2.
        int[] feedColours = {0xFFCD00, 0x6ECA97, 0x0064B0};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            TextView name = row.findViewById(R.id.lineName);
            assertEquals(names[i], name.getText().toString());
            assertEquals(directions[i], ((TextView) row.findViewById(R.id.lineDirection)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.lineTypeIcon)).getDrawable()).getCreatedFromResId());
            float[] shown = new float[3], feed = new float[3];
            Color.colorToHSV(((ColorDrawable) name.getBackground()).getColor(), shown);
            Color.colorToHSV(feedColours[i], feed);
            assertEquals(feed[0], shown[0], 1.5);
        }
        tap(list, 2);
        Intent result = shadowOf(lines).getResultIntent();
        // Tapping row 2 returns the first stop of the 21's direction text, with its coordinates.
        assertEquals("Marche aux Fleurs", result.getStringExtra("address"));
        assertEquals(48.8579, result.getDoubleExtra("lat", 0), 1e-4);
        assertEquals(2.3455, result.getDoubleExtra("lon", 0), 1e-4);
    }
}
