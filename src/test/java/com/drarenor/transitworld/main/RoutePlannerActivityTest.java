/*
 * Robolectric tests of the route planner, each opened by open with the extras home puts, some of
 * them against a stub server on port 8765 that answers route and place-suggestion queries. Waits
 * go through waitFor, which runs the main looper until a condition holds but does not fail on its
 * own, so each test asserts afterwards. HomeActivity.savedPlaces is the shared static list that
 * tests fill before planning and read after it. tearDown clears that list and stops the server
 * only when startServer ran.
 */
package com.drarenor.transitworld.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.drarenor.transitworld.parisp.R;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import cn.pedant.SweetAlert.SweetAlertDialog;
import places.PlaceSuggestion;
import saved.places.PlaceType;
import saved.places.RoutePlaces;
import saved.places.SavedItem;
import saved.places.SavedItemList;
import saved.places.SavedPlace;
import stubserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RoutePlannerActivityTest {
    static final LatLng ALOUETTES = new LatLng(48.8618, 2.3598);   // stops.txt: ALO, on M1
    static final LatLng HIRONDELLES = new LatLng(48.8418, 2.3402); // HIR, further on M1
    static final LatLng MUSEE = new LatLng(48.8614, 2.3545);       // places.csv
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The localized your-location label; as a place name, it marks an end at the device's
     * position.
     */
    final String me = app.getString(R.string.your_location);
    /**
     * Set by startServer, so tearDown stops only a server that was started.
     */
    boolean serverUp;

    @After
    public void tearDown() {
        if (serverUp) AppServer.stop();
        HomeActivity.savedPlaces = null;
    }

    @Test
    public void joinedPlacesListRoutesWithLegsAndSaveTheRoute() throws Exception {
        startServer();
        RoutePlannerActivity a = open("Rue des Alouettes", ALOUETTES, "Parc des Hirondelles", HIRONDELLES);
        ExpandableListView results = a.findViewById(R.id.routeResults);
        // The route results list becomes visible once the server's answer is shown.
        waitFor(() -> results.getVisibility() == View.VISIBLE);

        ExpandableListAdapter routes = results.getExpandableListAdapter();
        assertTrue(routes.getGroupCount() > 0);
        assertEquals(3, routes.getChildrenCount(0));   // walk, ride, walk
        // Child 1 of route 0 is the ride leg; its instruction is the line and the stop, e.g. "M1:
        // Parc des Hirondelles".
        View ride = routes.getChildView(0, 1, false, null, results);
        assertEquals("M1: Parc des Hirondelles", text(ride, R.id.instruction));
        assertEquals("Rue des Alouettes", text(ride, R.id.nodeAddress));
        assertEquals("Parc des Hirondelles", text(ride, R.id.destinationAddress));

        // The preview's map is paused and destroyed when its dialog closes.
        routes.getChildView(0, 0, false, null, results).findViewById(R.id.previewButton).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        MapView map = preview.findViewById(R.id.mapView);
        preview.dismiss();
        ShadowLooper.idleMainLooper();
        assertEquals("destroyed", map.getState());

        // Planning between two named places stores the route once, with both ends.
        SavedItemList saved = AppPrefs.loadSavedItems(app, new Gson());
        assertEquals(1, saved.size());
        assertEquals("Rue des Alouettes", saved.get(0).getRoute().getStart().getName());
        assertEquals("Parc des Hirondelles", saved.get(0).getRoute().getDestination().getName());
    }

    @Test
    public void placesNoTripJoinsShowTheAlert() throws Exception {
        startServer();
        open("Bibliotheque du Quai", new LatLng(48.8558, 2.3465), "Jardin des Lucioles", new LatLng(48.8520, 2.3530));
        // The first dialog shown must be the no-routes alert, and nothing may be saved.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.no_transit_routes_found), ((SweetAlertDialog) alert).getTitleText());
        assertEquals(0, HomeActivity.savedPlaces.size());
    }

    @Test
    public void serverDownShowsTheToast() throws Exception {
        // No startServer here, so the query has no server to reach and the slow-network toast is
        // expected.
        open("Rue des Alouettes", ALOUETTES, "Parc des Hirondelles", HIRONDELLES);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.slow_or_no_network), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void yourLocationAtOneEndSavesTheOtherPlaceUnlessHomeOrWork() throws Exception {
        startServer();
        // With your location as the start, the destination is saved; as the destination, the start
        // is saved; at both ends, nothing is saved.
        assertEquals("Musee des Automates", plan(me, ALOUETTES, "Musee des Automates", MUSEE).get(0).getPlace().getName());
        assertEquals("Rue des Alouettes", plan("Rue des Alouettes", ALOUETTES, me, HIRONDELLES).get(0).getPlace().getName());
        assertEquals(0, plan(me, ALOUETTES, me, HIRONDELLES).size());
        // Places opened without an address, as above, compare with each other.
        assertTrue(SavedPlace.isSamePlace(SavedPlace.create("Musee des Automates", null, null, MUSEE),
                SavedPlace.create("Musee des Automates", null, null, MUSEE)));

        // Home picked from the saved list as the destination is not saved again.
        SavedPlace home = SavedPlace.create("Parc des Hirondelles", "Paris 13e", "", HIRONDELLES);
        // Home is the only saved item, so row 0 of the saved list is that place.
        home.setSavedPlaceType(PlaceType.HOME);
        HomeActivity.savedPlaces = new SavedItemList();
        HomeActivity.savedPlaces.setHome(SavedItem.fromPlace(home), true);
        RoutePlannerActivity a = open(me, ALOUETTES, null, null);
        ListView list = a.findViewById(R.id.savedObjectItemList);
        // The destination field gets focus before the list row is clicked.
        a.findViewById(R.id.destination).requestFocus();
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        a.findViewById(R.id.getRoutesButton).performClick();
        waitFor(() -> a.findViewById(R.id.routeResults).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, a.findViewById(R.id.routeResults).getVisibility());
        // Still one item: the home place is not saved again as a plain place.
        assertEquals(1, HomeActivity.savedPlaces.size());
    }

    @Test
    public void typingOnKeepsTheSuggestionsWhenTheNextQueryFails() throws Exception {
        startServer();
        AutoCompleteTextView field = open(me, ALOUETTES, null, null).findViewById(R.id.destination);
        field.setText("Musee");
        waitFor(() -> field.getAdapter().getCount() > 0);
        // An array, so the anonymous observer can set the flag.
        boolean[] failed = {false};
        field.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onInvalidated() {
                failed[0] = true;
            }
        });
        // With the server stopped, the next query fails; onInvalidated marks the failure, and the
        // adapter must still hold the earlier first suggestion.
        AppServer.stop();
        field.setText("Musee des");
        waitFor(() -> failed[0]);
        assertTrue(failed[0]);
        assertEquals("Musee des Automates", ((PlaceSuggestion) field.getAdapter().getItem(0)).getName());
    }

    @Test
    public void resumingAgainKeepsOneBanner() {
        ActivityController<RoutePlannerActivity> c = Robolectric.buildActivity(RoutePlannerActivity.class,
                open(null, null, null, null).getIntent()).setup();
        ViewGroup ads = c.get().findViewById(R.id.adViewContainer);
        // Child count of the ad container after the first resume; two more pause-and-resume rounds
        // must not add banners.
        int views = ads.getChildCount();
        c.pause().resume().pause().resume();
        assertEquals(views, ads.getChildCount());
    }

    @Test
    public void renamingAndDeletingPersistAcrossARestart() throws Exception {
        SavedItemList items = HomeActivity.savedPlaces = new SavedItemList();
        items.addItem(SavedItem.fromPlace(SavedPlace.create("Musee des Automates", "Paris 3e", "", MUSEE)));
        items.addItem(SavedItem.fromPlace(SavedPlace.create("Rue des Alouettes", "Paris 3e", "", ALOUETTES)));
        items.addItem(SavedItem.fromRoute(RoutePlaces.of(SavedPlace.create("Rue des Alouettes", "", "", ALOUETTES),
                SavedPlace.create("Parc des Hirondelles", "", "", HIRONDELLES), "")));
        RoutePlannerActivity a = open(null, null, null, null);
        edit(a, 2, null);             // a place: deleted
        edit(a, 1, "Tram stop");      // the other place
        edit(a, 0, "Evening ride");   // the route, last, so no other edit stores it

        // The static list is cleared and the planner finished, so the reopened planner's rows can
        // only come from what the edits stored.
        HomeActivity.savedPlaces = null;
        a.finish();
        a = open(null, null, null, null);
        ListView list = a.findViewById(R.id.savedObjectItemList);
        // Two rows are left after the delete: the renamed route first, then the renamed place.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Evening ride", text(list.getAdapter().getView(0, null, list), R.id.startPlaceName));
        assertEquals("Tram stop", text(list.getAdapter().getView(1, null, list), R.id.title));
    }

    /** Types name in the row's edit dialog and presses done, or presses delete when name is null. */
    private void edit(RoutePlannerActivity a, int row, String name) {
        ListView list = a.findViewById(R.id.savedObjectItemList);
        // The row's view is built from the adapter, and its edit control is clicked to open the
        // edit dialog.
        list.getAdapter().getView(row, null, list).findViewById(R.id.edit_saved_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (name == null) {
            dialog.findViewById(R.id.deleteButton).performClick();
            return;
        }
        dialog.findViewById(R.id.clearCustomTextButton).performClick();
        ((TextView) dialog.findViewById(R.id.customNameText)).setText(name);
        dialog.findViewById(R.id.doneButton).performClick();
    }

    /** Plans from a fresh screen and returns the saved list after the routes came. */
    private SavedItemList plan(String from, LatLng a, String to, LatLng b) throws Exception {
        // A new list each call, so the result holds only what this planning saved.
        HomeActivity.savedPlaces = new SavedItemList();
        RoutePlannerActivity activity = open(from, a, to, b);
        waitFor(() -> activity.findViewById(R.id.routeResults).getVisibility() == View.VISIBLE);
        // Asserted here because waitFor returns quietly on timeout.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.routeResults).getVisibility());   // routes came
        return HomeActivity.savedPlaces;
    }

    /** Opens the planner with the extras HomeActivity.openRoutePlannerWithPlaces puts. */
    private RoutePlannerActivity open(String from, LatLng a, String to, LatLng b) {
        Intent intent = new Intent(app, RoutePlannerActivity.class);
        intent.putExtra("startPlaceName", from);
        // Coordinates go as strings, e.g. 48.8618 becomes "48.8618"; a null point gives empty
        // strings, while names pass through as they are, null included.
        intent.putExtra("startPlaceLat", a == null ? "" : a.latitude + "");
        intent.putExtra("startPlaceLng", a == null ? "" : a.longitude + "");
        intent.putExtra("destinationPlaceName", to);
        intent.putExtra("destinationPlaceLat", b == null ? "" : b.latitude + "");
        intent.putExtra("destinationPlaceLng", b == null ? "" : b.longitude + "");
        // Passed as true in every test.
        intent.putExtra("isMyLocationAvailable", true);
        return Robolectric.buildActivity(RoutePlannerActivity.class, intent).setup().get();
    }

    private void startServer() throws Exception {
        AppServer.start(8765);
        // Set only after start returns, so a start that throws is not stopped in tearDown.
        serverUp = true;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of 25 ms, about 10 s; the condition is checked before each round, so
        // one that is already true idles nothing.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(25);
        }
    }
}
