/*
 * Tests the map catalog list: filtering by name, downloading a map from AppServer on port 8765,
 * deleting it with a long press, and reusing a row while its download runs. There is no @After, so
 * the download tests start AppServer themselves and stop it in finally. waitFor idles the main
 * looper between short sleeps and does not assert, so each caller checks the outcome afterwards.
 */
package com.drarenor.transitworld.main.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.drarenor.transitworld.parisp.R;
import com.drarenor.transitworld.widgets.TransitMapViewerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stubserver.AppServer;
import transit.mapinfo.TransitMapInfo;

@RunWith(RobolectricTestRunner.class)
public class TransitMapCatalogActivityTest {

    @Test
    public void filterNarrowsByName() throws Exception {
        TransitMapCatalogActivity a = Robolectric.buildActivity(TransitMapCatalogActivity.class).setup().get();
        ListView list = a.findViewById(R.id.searchList);
        TextView search = a.findViewById(R.id.searchInput);
        assertEquals(4, list.getAdapter().getCount());   // assets/transit_plans.csv
        search.setText("tram");
        // Filtering results arrive through the main looper, so the count is polled until it
        // settles.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Paris Tramway", ((TransitMapInfo) list.getAdapter().getItem(0)).displayName);
        search.setText("funicular");
        waitFor(() -> list.getAdapter().getCount() == 0);
        // waitFor gives up without failing, so this assertion is what reports a filter that never
        // empties the list.
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void downloadMarksTheMapReadyAndALongPressDeletesIt() throws Exception {
        AppServer.start(8765);
        try {
            TransitMapCatalogActivity a = Robolectric.buildActivity(TransitMapCatalogActivity.class).setup().get();
            ListView list = a.findViewById(R.id.searchList);
            // Row 1 is the tram map; its enabled flag turning true is the download-finished
            // signal.
            TransitMapInfo tram = (TransitMapInfo) list.getAdapter().getItem(1);
            // The download is expected under the app's external files root, named by the map's
            // fileName.
            File file = new File(a.getExternalFilesDir(""), tram.fileName);

            // A click on a row that is not yet downloaded starts the download.
            list.getAdapter().getView(1, null, list).performClick();
            waitFor(() -> tram.enabled);
            // Compares the bytes with the file AppServer serves, found by a path relative to the
            // test's working directory.
            assertArrayEquals(Files.readAllBytes(new File("stubs/server/maps/paris_tram.png").toPath()), Files.readAllBytes(file.toPath()));
            Intent viewer = Shadows.shadowOf(a).getNextStartedActivity();   // opened once downloaded
            assertEquals(TransitMapViewerActivity.class.getName(), viewer.getComponent().getClassName());
            // isFromAssets false tells the viewer to read the downloaded file rather than an
            // asset.
            assertFalse(viewer.getBooleanExtra("isFromAssets", true));
            // A newly built row for the downloaded map shows its thumbnail.
            View row = list.getAdapter().getView(1, null, list);
            assertEquals(View.VISIBLE, row.findViewById(R.id.map_thumbnail).getVisibility());

            // performLongClick returns true only when a long-click listener handled the press.
            assertTrue(row.performLongClick());
            assertFalse(file.exists());
            assertFalse(tram.enabled);
            assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        } finally {
            AppServer.stop();
        }
    }

    @Test
    public void aRowRecycledWhileItsMapDownloadsShowsOnlyTheNewMap() throws Exception {
        AppServer.start(8765);
        try {
            TransitMapCatalogActivity a = Robolectric.buildActivity(TransitMapCatalogActivity.class).setup().get();
            ListView list = a.findViewById(R.id.searchList);
            TransitMapInfo tram = (TransitMapInfo) list.getAdapter().getItem(1);
            View row = list.getAdapter().getView(1, null, list);
            row.performClick();
            assertEquals(View.VISIBLE, row.findViewById(R.id.progress).getVisibility());
            // Rebinding the same view to position 2 must hide row 1's progress indicator. Once row
            // 1's download completes, it must not set a thumbnail on a view that now shows
            // position 2.
            list.getAdapter().getView(2, row, list);   // scrolled: the row now shows the night buses
            assertEquals(View.GONE, row.findViewById(R.id.progress).getVisibility());
            waitFor(() -> tram.enabled);
            assertEquals(View.GONE, row.findViewById(R.id.map_thumbnail).getVisibility());
        } finally {
            AppServer.stop();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 polls, 25 ms apart, about 10 seconds in all.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }
}
