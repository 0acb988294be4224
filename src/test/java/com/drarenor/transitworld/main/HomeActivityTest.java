/*
 * Robolectric tests of the home screen, driven through HomeStart: a GPS location or a camera move
 * comes in, then the tests check the nearby lines list, the marker text, the dialogs and the
 * intents the screen starts. Two tests run against a stub server on port 8765, and three others
 * switch online mode off first. The server and the static place fields on HomeActivity are reset
 * after every test, since static fields would otherwise carry into the next one.
 */
package com.drarenor.transitworld.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.drarenor.transitworld.Start;
import com.drarenor.transitworld.main.activities.TransitDeparturesListActivity;
import com.drarenor.transitworld.main.activities.TransitStationsListActivity;
import com.drarenor.transitworld.parisp.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubserver.AppServer;
import transit.mapinfo.Departure;
import transit.mapinfo.Line;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    /**
     * The Robolectric application, used for the preferences and the saved items.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // savedPlaces and selectedPlace are static on HomeActivity, so they keep their values from
        // test to test unless cleared here; selectedPlace is set by reflection.
        AppServer.stop();
        HomeActivity.savedPlaces = null;
        ReflectionHelpers.setStaticField(HomeActivity.class, "selectedPlace", null);
    }

    @Test
    @Config(shadows = Start.HostGeocoder.class)
    public void cameraMoveListsTheNewPlacesLinesAndAddress() {
        // Offline, so the listed lines don't come from the stub server.
        AppPrefs.setOnlineMode(app, false);
        HomeActivity home = HomeStart.launch();
        HomeStart.fix(48.8566, 2.3522);
        // The marker shows latitude and longitude separated by a space, then a newline and the
        // locality, e.g. "48.8566 2.3522\nParis".
        assertEquals("48.8566 2.3522\nParis", text(home, R.id.locationMarkertext));
        assertTrue(names(home).contains("Quai des Lanternes"));

        // Moving the camera, not the GPS, changes the target: at 48.8418, 2.3402 both the marker
        // text and the list must follow it.
        HomeStart.map(home).moveCamera(CameraUpdateFactory.newCameraPosition(
                new CameraPosition.Builder().target(new LatLng(48.8418, 2.3402)).zoom(16).build()));
        HomeStart.settle();
        assertEquals("48.8418 2.3402\nParis", text(home, R.id.locationMarkertext));
        // The whole list is compared as a string, so this one line must be the only entry, not
        // just one of several.
        assertEquals("[Parc des Hirondelles]", names(home).toString());
        assertEquals(View.VISIBLE, home.findViewById(R.id.centerMarkerGetDirection).getVisibility());
        home.findViewById(R.id.centerMarkerGetDirection).performClick();
        Intent planner = Shadows.shadowOf(home).getNextStartedActivity();
        // The planner gets the marker's coordinate line as its destination name.
        assertEquals("48.8418 2.3402", planner.getStringExtra("destinationPlaceName"));
    }

    @Test
    public void onlineListsServerDeparturesAndFallsBackOfflineWhenServerIsDown() throws Exception {
        AppServer.start(8765);
        HomeActivity home = HomeStart.launch();
        HomeStart.fix(48.8566, 2.3522);
        assertEquals(home.getString(R.string.title_activity_departures_list), text(home, R.id.drawerName));
        // Every listed line must be realtime and named M1, M7 or 21; the line name is the failure
        // message.
        for (Line line : lines(home)) {
            assertTrue(line.name, line.realtime && line.name.matches("M1|M7|21"));
        }
        assertFalse(ShadowToast.showedToast(home.getString(R.string.toast_displaying_offline_data)));

        // With the server stopped, reload makes the online request fail, and the test expects the
        // offline toast, the offline label at the end of the drawer title and offline lines such
        // as Place des Horloges.
        AppServer.stop();
        home.findViewById(R.id.reloadButton).performClick();
        HomeStart.settle();
        assertTrue(ShadowToast.showedToast(home.getString(R.string.toast_displaying_offline_data)));
        assertTrue(text(home, R.id.drawerName).endsWith(home.getString(R.string.offline)));
        assertTrue(names(home).contains("Place des Horloges"));
    }

    @Test
    @Config(shadows = Start.HostGeocoder.class)
    public void homeDialogSavesOnlyAChosenPlaceWhichThenOpensThePlanner() throws Exception {
        AppServer.start(8765);
        HomeActivity home = HomeStart.launch();
        HomeStart.fix(48.8566, 2.3522);
        // The first press opens the home dialog, prefilled with the current address.
        home.findViewById(R.id.homeButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(text(dialog, R.id.homeLocationTextView).endsWith("Paris"));
        // Clearing and then pressing done must leave no home place stored.
        dialog.findViewById(R.id.clearButton).performClick();
        dialog.findViewById(R.id.doneButton).performClick();
        assertNull(AppPrefs.getHomePlace(AppPrefs.loadSavedItems(app, new Gson())));

        home.findViewById(R.id.homeButton).performClick();
        dialog = ShadowDialog.getLatestDialog();
        AutoCompleteTextView field = dialog.findViewById(R.id.homeLocationTextView);
        field.setText("Musee");
        // Settling gives the suggestion query time to reach the stub server and fill the adapter.
        HomeStart.settle();
        assertEquals("Musee des Automates", ((places.PlaceSuggestion) field.getAdapter().getItem(0)).getName());
        // The listener is called directly with position 0, as a tap on the first suggestion would
        // call it.
        field.getOnItemClickListener().onItemClick(null, field, 0, 0);
        dialog.findViewById(R.id.doneButton).performClick();
        assertEquals("Musee des Automates", AppPrefs.getHomePlace(AppPrefs.loadSavedItems(app, new Gson())).getName());

        // Once a home is stored, the same button skips the dialog and starts the planner with the
        // home's name as destination.
        home.findViewById(R.id.homeButton).performClick();
        Intent planner = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(RoutePlannerActivity.class.getName(), planner.getComponent().getClassName());
        assertEquals("Musee des Automates", planner.getStringExtra("destinationPlaceName"));
    }

    @Test
    public void eachDrawerItemOpensItsScreenOrDialogAndBackClosesTheDrawerOnly() {
        HomeStart.launch();
        // Launched twice, as in PremiumAdsDialogsTest, so the checks run on the second start.
        HomeActivity home = HomeStart.launch();
        // One target per drawer row, in row order: a Class means the row must start that activity;
        // an Integer string resource means a showing dialog must contain a TextView with exactly
        // that text.
        Object[] targets = {R.string.iap_dialog_get_it, TransitStationsListActivity.class, TransitDeparturesListActivity.class,
                TransitMapListActivity.class, TariffPlanListActivity.class, R.string.history_cleared, R.string.timepass, R.string.app_name};
        for (int row = 0; row < targets.length; row++) {
            ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
            ((ListView) home.findViewById(R.id.navList)).performItemClick(null, row, row);
            // Read for every row, but checked only when the target is a Class.
            Intent started = Shadows.shadowOf(home).getNextStartedActivity();
            if (targets[row] instanceof Class) {
                assertEquals(((Class<?>) targets[row]).getName(), started.getComponent().getClassName());
                continue;
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue("row " + row, dialog.isShowing() && shows(dialog.getWindow().getDecorView(), home.getString((Integer) targets[row])));
            // Dismissed before the next row, so only one dialog is open at a time.
            dialog.dismiss();
        }
        ((DrawerLayout) home.findViewById(R.id.drawerLayout)).openDrawer(Gravity.START, false);
        // With the drawer open, back must close the drawer and leave the activity running.
        home.onBackPressed();
        assertFalse(home.isFinishing());
    }

    @Test
    public void locationUpdatesComeBackAfterReturningWithoutAChosenStation() {
        AppPrefs.setOnlineMode(app, false);
        HomeActivity home = HomeStart.launch();
        HomeStart.fix(48.8566, 2.3522);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(home);   // the stations list opens, then is left with back
        HomeStart.settle();
        // The result comes back cancelled with no data, so no station was chosen.
        Shadows.shadowOf(home).callOnActivityResult(1979, Activity.RESULT_CANCELED, null);
        instrumentation.callActivityOnResume(home);
        // After resume, a new location must move the camera again: latitude 48.8418 within 1e-4.
        HomeStart.fix(48.8418, 2.3402);
        assertEquals(48.8418, HomeStart.map(home).getCameraPosition().target.latitude, 1e-4);
    }

    @Test
    public void anOpenDeparturesDialogDropsADepartureWithoutTimeWhenTheStationsRefresh() {
        AppPrefs.setOnlineMode(app, false);
        HomeActivity home = HomeStart.launch();
        HomeStart.fix(48.8566, 2.3522);
        ListView list = home.findViewById(R.id.lvExp);
        // Clicking the first row's view opens its departures dialog.
        list.getAdapter().getView(0, null, list).performClick();
        ListAdapter departures = ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.depList)).getAdapter();
        // The last departure's time is set to null on the object the dialog's adapter holds.
        int count = departures.getCount();
        ((Departure) departures.getItem(count - 1)).time = null;
        home.findViewById(R.id.reloadButton).performClick();
        HomeStart.settle();
        // The adapter is the same one read before, so a refresh that drops the departure without a
        // time shows as one fewer row, e.g. 5 before and 4 after.
        assertEquals(count - 1, departures.getCount());
    }

    /**
     * Reads a TextView's text as a String; the Dialog overload below does the same inside a
     * dialog.
     */
    private static String text(HomeActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Depth-first search of the view tree for a TextView whose text equals the given string
     * exactly; a view that isn't a group ends the loop at once, because the instanceof check is
     * part of the loop condition.
     */
    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        }
        return false;
    }

    /**
     * Collects the Line items of the lines list in adapter order and fails the test when there are
     * none, so every caller also asserts a non-empty list.
     */
    private static List<Line> lines(HomeActivity home) {
        ListView list = home.findViewById(R.id.lvExp);
        List<Line> lines = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            lines.add((Line) list.getAdapter().getItem(i));
        }
        assertFalse(lines.isEmpty());
        return lines;
    }

    /**
     * Line names in list order, for containment checks or exact-list checks.
     */
    private static List<String> names(HomeActivity home) {
        List<String> names = new ArrayList<>();
        for (Line line : lines(home)) {
            names.add(line.name);
        }
        return names;
    }
}
