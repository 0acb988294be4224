/*
 * Checks that TransitDataRepository reads the bundled feed the same way GtfsFeed parses the source
 * text files under stubs/server/gtfs. Stops are compared by index, so getAllStops must return them
 * in the iteration order of feed.stops' values.
 */
package transit;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import loader.DataLoader;
import stubserver.GtfsFeed;

@RunWith(RobolectricTestRunner.class)
public class TransitDataRepositoryTest {

    @Test
    public void readsTheFeedsStopsAndRoutesFromTheBundledFile() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        DataLoader.unpackAsset(context, "gtfs.zip");   // as SplashScreen.prepareGtfsDatabase
        TransitDataRepository reader = new TransitDataRepository(context);
        GtfsFeed feed = GtfsFeed.load(new File("stubs/server/gtfs"));

        StopInfo[] stops = reader.getAllStops();
        // The count is checked first, so a mismatch fails here before the loop can run past the
        // end of the array.
        assertEquals(feed.stops.size(), stops.length);
        int i = 0;
        for (GtfsFeed.Stop expected : feed.stops.values()) {
            StopInfo stop = stops[i++];
            // Joining the four fields with "|" lets one assertion report every mismatch; the
            // repository's stop number is compared with the feed's code.
            assertEquals(expected.name + "|" + expected.region + "|" + expected.zone + "|" + expected.code,
                    stop.getName() + "|" + stop.getRegion() + "|" + stop.getZone() + "|" + stop.getNumber());
            // Coordinates may differ by up to 1e-5 degrees, about a metre.
            assertEquals(expected.lat, stop.getLatitude(), 1e-5);
            assertEquals(expected.lon, stop.getLongitude(), 1e-5);
        }
        List<String> routes = new ArrayList<>();
        for (Route route : reader.getRoutes()) {
            routes.add(route.getShortName() + " " + route.getLongName() + " " + route.getType());
        }
        assertEquals("[M1 Gare des Brumes - Parc des Hirondelles 1, M7 Square Belvedere - Ile aux Peupliers 1, "
                + "21 Marche aux Fleurs - Avenue des Saules 57]", routes.toString());
        // Place des Horloges is served by M1 and 21.
        assertEquals("M1", stops[0].getRoutes()[0].getShortName());
        // stops[0] is Place des Horloges, and its routes must come in the order M1, then 21.
        assertEquals("21", stops[0].getRoutes()[1].getShortName());
    }
}
