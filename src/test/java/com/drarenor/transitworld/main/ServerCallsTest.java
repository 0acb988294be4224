/*
 * Runs the app's request builders and response parsers against AppServer and checks departures,
 * place suggestions, routes and the offline database download. Each test starts AppServer itself.
 * The @After method stops it and clears HomeActivity's static station repository, so neither
 * carries over into the next test. Most helpers build a URL, fetch it over plain HTTP with get and
 * decode the body with Gson into the app's response types. The suggestion and download checks
 * instead drive app components and poll the main looper with waitFor until an asynchronous result
 * arrives.
 */
package com.drarenor.transitworld.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.database.DataSetObserver;
import android.os.Build;

import com.android.volley.toolbox.Volley;
import com.drarenor.transitworld.SplashScreen;
import com.drarenor.transitworld.parisp.R;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import api.DeparturesResponse;
import app.timetable.DepartureHelper;
import download.OfflineDbInfo;
import route.LatLngAdapter;
import route.RouteItem;
import route.RouteResponse;
import route.RouteSegment;
import stubserver.AppServer;
import transit.TransitDataRepository;
import transit.mapinfo.Departure;
import transit.mapinfo.Line;

/**
 * The server calls as the app builds and reads them, against the server stand-in: on a free port where
 * the app's URL builders take the server address, on the app's own port (8765) where the app reads it.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A fixed instant in the JVM's default time zone, used by every timed request, so the expected
     * departure times never depend on when the test runs.
     */
    private final Date wednesday8 = date(2027, Calendar.MARCH, 3, 8, 0);
    /**
     * Set from AppServer.start's return value at the top of each test; server() reads it, so it
     * must be assigned before any URL is built.
     */
    private int port;

    /** The server address of the string resource, on the port the server was started on. */
    private String server(int id) {
        // Example: with AppServer started on port 40123, a resource holding ":8765/" comes back
        // with ":40123/". A resource without ":8765/" is returned unchanged.
        return app.getString(id).replace(":8765/", ":" + port + "/");
    }

    @After
    public void stopServer() {
        AppServer.stop();
        // HomeActivity holds the repository in a static field that outlives the activity, so
        // resetting it keeps data downloaded in one test from showing up in the next.
        HomeActivity.stationRepository = null;
    }

    @Test
    public void departuresNearAPlaceAreTheFeedsLines() throws IOException {
        // Port 0 lets AppServer pick a free port, and server() rewrites the resource URLs to that
        // port.
        port = AppServer.start(0);
        // Wednesday 08:00, each line's next departure at the stops within 1 km.
        assertEquals("[M1 Rue des Alouettes 08:33, M7 Square Belvedere 08:00, 21 Avenue des Saules 08:00]",
                departures(48.8566, 2.3522).toString());   // at Place des Horloges
        assertEquals("[M1 Gare des Brumes 08:30]", departures(48.8712, 2.3705).toString());
        assertEquals("[]", departures(48.93, 2.25).toString());   // 8 km away
    }

    @Test
    public void belowApi24EachStopKeepsAllItsDepartures() throws IOException {
        port = AppServer.start(0);
        int sdk = Build.VERSION.SDK_INT;
        // Robolectric allows the static SDK_INT to be overwritten by reflection, so
        // buildDepartures runs as it would on API 23 (M).
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            String url = DepartureHelper.buildRequestUrl(server(R.string.aws_base_url), 48.8566, 2.3522, wednesday8);
            for (Line line : DepartureHelper.buildDepartures(new Gson().fromJson(get(url), DeparturesResponse.class), wednesday8)) {
                // Counts the departures over every direction and every stop of dirDepartures. The
                // assertion below then requires the grouping to neither drop nor duplicate any
                // entry of line.departures.
                int grouped = 0;
                for (TreeMap<String, List<Departure>> stops : line.dirDepartures.values()) {
                    for (List<Departure> departures : stops.values()) {
                        grouped += departures.size();
                    }
                }
                assertEquals(line.name, line.departures.size(), grouped);
            }
        } finally {
            // Restored in finally, so a failed assertion does not leave later tests running as API
            // 23.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void placeSuggestionsHoldTheQuery() throws Exception {
        // The autocomplete adapter is given no server address here and calls the app's own port,
        // so AppServer must listen on 8765 rather than a free port.
        port = AppServer.start(8765);
        assertEquals("[Rue du Moulin Vert, Rue des Alouettes]", suggestions("rue").toString());
        assertEquals("[Jardin des Lucioles]", suggestions("Jardin").toString());
        assertEquals("[]", suggestions("zzz").toString());
    }

    @Test
    public void routesWalkRideAndWalkWhereATripJoinsThePlaces() throws IOException {
        port = AppServer.start(0);
        // Place des Horloges to Parc des Hirondelles on M1, Quai des Lanternes to Ile aux Peupliers on M7.
        assertEquals("[WALKING, TRANSIT M1 Place des Horloges - Parc des Hirondelles, WALKING]",
                legs(new LatLng(48.8566, 2.3522), new LatLng(48.8418, 2.3402)));
        assertEquals("[WALKING, TRANSIT M7 Quai des Lanternes - Ile aux Peupliers, WALKING]",
                legs(new LatLng(48.8553, 2.3478), new LatLng(48.8512, 2.3611)));
        // Gare des Brumes (M1 only) to Square Belvedere (M7 only): no trip joins them.
        assertEquals("none", legs(new LatLng(48.8712, 2.3705), new LatLng(48.8609, 2.3497)));
    }

    @Test
    public void olderDataIsDownloadedDecodedAndUsedTheSameVersionIsNot() throws Exception {
        port = AppServer.start(8765);
        // Grants location and marks onboarding done before SplashScreen runs, so that the activity
        // it starts next can be taken as the HomeActivity intent in the build below.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        app.getSharedPreferences("ON_BOARDING", 0).edit().putBoolean("IS_ONBOARDING_DONE", true).commit();
        Robolectric.buildActivity(SplashScreen.class).setup();
        int bundled = new TransitDataRepository(app).getDataVersion();
        // Precondition: the bundled data must be older than the server's. Otherwise no download
        // starts and the waitFor below times out.
        assertTrue(bundled < AppServer.dataVersion);

        // HomeActivity.onCreate: updateGtfsDataIfNeeded -> requestGtfsDownload -> downloadOfflineDatabase.
        Robolectric.buildActivity(HomeActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
        // The last update time becomes positive once the download has been handled, so it serves
        // as the completion signal.
        waitFor(() -> AppPrefs.getLastDbUpdateTime(app) > 0);
        assertEquals(AppServer.dataVersion, HomeActivity.stationRepository.getDataVersion());
        assertEquals("Place des Horloges", HomeActivity.stationRepository.getStop(0).getName());
        // A fresh repository reports the new version too, which shows the update reached storage
        // and not only the static field.
        assertEquals(AppServer.dataVersion, new TransitDataRepository(app).getDataVersion());

        String url = AppPrefs.buildSignedUrl(server(R.string.aws_gtfs_downloader), "paris", AppServer.dataVersion);
        // Asking with the version now installed yields an empty download URL.
        assertEquals("", new Gson().fromJson(get(url), OfflineDbInfo.class).getDownloadUrl());
    }

    private List<String> departures(double lat, double lon) throws IOException {
        String url = DepartureHelper.buildRequestUrl(server(R.string.aws_base_url), lat, lon, wednesday8);
        List<String> lines = new ArrayList<>();
        for (Line line : DepartureHelper.buildDepartures(new Gson().fromJson(get(url), DeparturesResponse.class), wednesday8)) {
            // Each line is reported by its first departure only: stop code and time text.
            lines.add(line.name + " " + line.departures.get(0).stopCode + " " + line.departures.get(0).getDepartureTimeText());
        }
        return lines;
    }

    private List<String> suggestions(String query) throws InterruptedException {
        PlaceAutocompleteAdapter adapter = new PlaceAutocompleteAdapter(app, R.layout.custom_autocomplete_item,
                new LatLng(48.8566, 2.3522), Volley.newRequestQueue(app));
        // A one-element array because the anonymous observer can only capture effectively final
        // locals; onChanged flips it when the filter publishes results.
        boolean[] answered = new boolean[1];
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                answered[0] = true;
            }
        });
        // Filter.filter works on a background thread and publishes its results through the main
        // looper, so waitFor must idle that looper for onChanged to run.
        adapter.getFilter().filter(query);
        waitFor(() -> answered[0]);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getItem(i).getName());
        }
        return names;
    }

    /** The travel modes of the first route found (the ride with its line and stops), or "none". */
    private String legs(LatLng from, LatLng to) throws IOException {
        String url = AppPrefs.buildDirectionsUrl(server(R.string.aws_routes_url), from, to, wednesday8, 0);
        // The route JSON's LatLng values are decoded through LatLngAdapter, registered on this
        // Gson instance only.
        RouteResponse response = new GsonBuilder().registerTypeAdapter(LatLng.class, new LatLngAdapter()).create()
                .fromJson(get(url), RouteResponse.class);
        if (response.getRoutes().isEmpty()) {
            return "none";
        }
        RouteItem route = response.getRoutes().get(0);
        List<String> legs = new ArrayList<>();
        for (RouteSegment segment : route.getSegments()) {
            // A segment without transit detail, such as walking, shows only its travel mode. A
            // ride adds its line and its departure and arrival stops.
            legs.add(segment.getTransitDetail() == null ? segment.getTravelMode() : segment.getTravelMode() + " "
                    + segment.getTransitDetail().getLineName() + " " + segment.getTransitDetail().getDepartureStop()
                    + " - " + segment.getTransitDetail().getArrivalStop());
        }
        return legs.toString();
    }

    private static String get(String url) throws IOException {
        // try-with-resources closes the stream even when reading fails; the body is decoded as
        // UTF-8 whatever the response headers say.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static Date date(int year, int month, int day, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including seconds and milliseconds, which set() leaves
        // alone; without it the current time's seconds would leak into the date.
        calendar.clear();
        calendar.set(year, month, day, hour, minute);
        return calendar.getTime();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls at most 200 times, 50 ms apart, idling the main looper each time so posted
        // callbacks run. The assertion fails if the condition is still false after about 10
        // seconds.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }
}
