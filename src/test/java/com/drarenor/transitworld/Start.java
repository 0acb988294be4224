/*
 * Drives the app step by step under Robolectric and reports what ends up on screen. start reads
 * the system properties, runs each step through a fresh launch or press, then calls settle, which
 * pumps the looper, answers permission prompts, builds each requested activity on top of a stack
 * of waiting ones, pops finished ones with their results and feeds a location fix. current and
 * controller name the top activity and back holds those below it, so press and find act on the top
 * screen or its showing dialog. After the last step it prints the visible texts, a showing dialog
 * and the last toast, and writes a PNG.
 */
package com.drarenor.transitworld;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import stubserver.AppServer;

/**
 * Starts the app the way a device would: the launcher activity, the permission answer, each started
 * activity in turn, a location fix, then prints the texts on screen and saves a screenshot.
 * Not a *Test: run it with the command in README.md. Flags (system properties):
 * start.permission=grant|deny, start.lat, start.lon, start.port (server stand-in port, 0 = none),
 * start.manufacturer (Build.MANUFACTURER: Amazon buys through the Amazon store),
 * start.steps: comma separated, "launch" starts the app from its launcher, "drawer:N" picks row N of the
 * drawer, "row:N" taps row N of the list on the current screen, "row:ID=N" / "hold:ID=N" taps / long-presses
 * row N of that list, "type:ID=TEXT" types into a field, "pick:ID=N" picks row N of a field's suggestions,
 * "back" the back key, any other word presses the view with that id name on the current screen or its dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = Start.HostGeocoder.class)
public class Start {
    /**
     * Runs this class through JUnitCore outside a test task, prints each failure's trace, and
     * exits with 0 on success, else 1.
     */
    public static void main(String[] args) {
        org.junit.runner.Result r = org.junit.runner.JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.out.println("start runner ok=" + r.wasSuccessful());
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /**
     * The top activity, kept equal to controller.get() on every launch, start and pop.
     */
    private Activity current;
    private ActivityController<? extends Activity> controller;
    /** Activities under the current one, each waiting for the result of the one above it. */
    private final Deque<ActivityController<? extends Activity>> back = new ArrayDeque<>();
    /**
     * The last permission request already answered, compared by identity so each request is
     * answered once.
     */
    private ShadowActivity.PermissionsRequest answered;

    /** The device's geocoder: every position gets the address "lat lon, Paris". */
    @Implements(Geocoder.class)
    public static class HostGeocoder {
        /**
         * Replaces Geocoder.getFromLocation, so ReverseGeocodeTask gets one address however large
         * max is; 48.8566, 2.3522 gives "48.8566 2.3522, Paris".
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) {
            Address address = new Address(Locale.FRANCE);
            address.setAddressLine(0, String.format(Locale.US, "%.4f %.4f, Paris", lat, lon));
            return Collections.singletonList(address);
        }
    }

    @Test
    public void start() throws Exception {
        // Port 8765 unless start.port says otherwise; 0 or below starts no AppServer, and the
        // finally block stops it only when started.
        int port = Integer.getInteger("start.port", 8765);
        if (port > 0) AppServer.start(port);
        try {
            Application app = RuntimeEnvironment.getApplication();
            // Only set when given, so Build.MANUFACTURER otherwise keeps Robolectric's value.
            if (System.getProperty("start.manufacturer") != null) ShadowBuild.setManufacturer(System.getProperty("start.manufacturer"));
            // High-accuracy location mode, so code reading this setting sees location turned on.
            Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
            double lat = Double.parseDouble(System.getProperty("start.lat", "48.8566"));
            double lon = Double.parseDouble(System.getProperty("start.lon", "2.3522"));
            // Steps default to a single launch; each is trimmed, and settle runs after every step
            // so its work completes before the next.
            for (String step : System.getProperty("start.steps", "launch").split(",")) {
                step = step.trim();
                System.out.println("== " + step);
                if (step.equals("launch")) {
                    // A launch drops the activities waiting below and starts the splash from a
                    // MAIN intent as the launcher would.
                    back.clear();
                    controller = Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN)).setup();
                    current = controller.get();
                } else {
                    press(step);
                }
                settle(app, lat, lon);
            }
            // Only the top activity's views are printed; activities waiting in back are not.
            View decor = current.getWindow().getDecorView();
            System.out.println("== screen " + current.getClass().getSimpleName());
            dump(decor, 0);
            // The latest dialog is printed only while still showing, so a dismissed one does not
            // appear.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog");
                dump(dialog.getWindow().getDecorView(), 0);
            }
            if (ShadowToast.getLatestToast() != null) {
                System.out.println("== last toast: " + ShadowToast.getTextOfLatestToast());
            }
            // The screenshot goes to start.png if set, else target/start.png under the working
            // directory.
            Bitmap bmp = render();
            File out = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
            try (FileOutputStream fo = new FileOutputStream(out)) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
            }
            System.out.println("screenshot -> " + out);
        } finally {
            if (port > 0) AppServer.stop();
        }
    }

    /** Runs the main looper while background work finishes, following each started activity. */
    private void settle(Application app, double lat, double lon) throws InterruptedException {
        LocationManager lm = (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // 40 rounds, each moving the looper clock 50 ms and sleeping 50 ms of real time, give
        // background threads about two seconds per step.
        for (int round = 0; round < 40; round++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            render(); // a frame on the display: views that animate as they draw move on
            // Answered each round, since a prompt may appear only after an activity starts or
            // resumes.
            answerPermissionPrompt(app);
            // At most one started intent is taken per round; one without a component, such as a
            // chooser or a web address, is only printed.
            Intent next = Shadows.shadowOf(app).getNextStartedActivity();
            if (next != null) {
                Bundle extras = next.getExtras();
                if (extras != null) extras.size(); // unparcels them, so they print
                System.out.println("-> " + (next.getComponent() != null ? next.getComponent().getShortClassName()
                        : next.getAction() + " " + next.getData()) + (extras != null ? " " + extras : ""));
            }
            // An intent naming an activity is built on top; otherwise a finishing top activity is
            // popped.
            if (next != null && next.getComponent() != null) {
                ActivityController<? extends Activity> below = controller;
                try {
                    startActivity(next);
                    // The activity below is stacked only if it is not finishing, so a splash that
                    // finishes after starting home is not returned to.
                    if (!below.get().isFinishing()) back.push(below.pause().stop());
                    // Task root only when nothing waits below, which affects how the activity
                    // handles back.
                    Shadows.shadowOf(current).setIsTaskRoot(back.isEmpty());
                } catch (RuntimeException | LinkageError e) {
                    System.out.println("   (not started under Robolectric: " + e + ")");
                    controller = below;
                    current = below.get();
                }
            } else if (current.isFinishing() && !back.isEmpty()) {
                // done still holds the finishing activity, whose result is handed down after it is
                // destroyed.
                Activity done = current;
                controller.pause().stop().destroy();
                // restart brings the waiting activity back to started; resume comes after the
                // result, in the order a device delivers onActivityResult before onResume.
                controller = back.pop().restart();
                current = controller.get();
                System.out.println("<- " + current.getClass().getSimpleName());
                // The finishing activity's own start intent lets Robolectric match the result to
                // the request that started it.
                Shadows.shadowOf(current).receiveResult(done.getIntent(), Shadows.shadowOf(done).getResultCode(), Shadows.shadowOf(done).getResultIntent());
                controller.resume();
            }
            // A fresh GPS fix each round, stamped with the current time, so listeners get a new
            // position throughout the step.
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(lon);
            fix.setTime(System.currentTimeMillis());
            Shadows.shadowOf(lm).simulateLocation(fix);
            Thread.sleep(50);
        }
        // A last idle runs anything already due before the next step or the report.
        ShadowLooper.idleMainLooper();
    }

    private Bitmap render() {
        View decor = current.getWindow().getDecorView();
        // Width and height are at least 1 because createBitmap rejects 0, which a window not yet
        // laid out reports.
        Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        return bmp;
    }

    /** The user's answer to the system permission prompt, as start.permission says. */
    private void answerPermissionPrompt(Application app) {
        ShadowActivity.PermissionsRequest prompt = Shadows.shadowOf(current).getLastRequestedPermission();
        if (prompt == null || prompt == answered) return;
        answered = prompt;
        // Any value but "deny", unset included, grants.
        boolean grant = !"deny".equals(System.getProperty("start.permission"));
        System.out.println("permission prompt " + Arrays.toString(prompt.requestedPermissions) + ": " + (grant ? "granted" : "denied"));
        int[] results = new int[prompt.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // A grant records the permission in the app; a denial sets the rationale flag, so a later
        // request takes the rationale path.
        for (String permission : prompt.requestedPermissions) {
            if (grant) Shadows.shadowOf(app).grantPermissions(permission);
            else Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        // The result goes straight to the top activity with the request's own code.
        current.onRequestPermissionsResult(prompt.requestCode, prompt.requestedPermissions, results);
    }

    @SuppressWarnings("unchecked")
    private void startActivity(Intent intent) {
        try {
            // The started intent's component class is loaded by name; a class that is absent
            // becomes an IllegalStateException, which settle does not catch.
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            controller = Robolectric.buildActivity(c, intent).setup();
            current = controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void press(String name) {
        if (name.startsWith("drawer:")) {
            ((DrawerLayout) current.findViewById(id("drawerLayout"))).openDrawer(Gravity.START, false);
            ShadowLooper.idleMainLooper();
            AdapterView<?> list = current.findViewById(id("navList"));
            // "drawer:" is 7 characters, so "drawer:2" clicks row 2, passing 2 as its id as well.
            int row = Integer.parseInt(name.substring(7));
            list.performItemClick(null, row, row);
            return;
        }
        if (name.equals("back")) {
            current.onBackPressed(); // a finished screen hands its result to the one below as the looper settles
            return;
        }
        if (name.startsWith("row:") && !name.contains("=")) {
            // A bare "row:N" uses the first visible AdapterView found depth-first in the window;
            // "row:" is 4 characters.
            AdapterView<?> list = find(current.getWindow().getDecorView(), AdapterView.class);
            int row = Integer.parseInt(name.substring(4));
            list.performItemClick(null, row, list.getItemIdAtPosition(row));
            return;
        }
        // The part after the first ':' splits at the first '=', so "type:query=a=b" gives query
        // and "a=b"; a bare word has no ':', indexOf gives -1 and the whole word is the view name.
        String[] kv = name.substring(name.indexOf(':') + 1).split("=", 2);
        View v = find(kv[0]);
        if (name.startsWith("type:")) {
            // The field is focused first, as a user tapping it would.
            v.requestFocus();
            ((TextView) v).setText(kv[1]);
        } else if (name.startsWith("pick:")) {
            // Robolectric keeps the window "gone", so the suggestions do not pop up by themselves.
            ((AutoCompleteTextView) v).showDropDown();
            // The dropdown's list is the content of the latest popup window.
            ListView list = (ListView) Shadows.shadowOf(current.getApplication()).getLatestPopupWindow().getContentView();
            int row = Integer.parseInt(kv[1]);
            // The row's view is built from the adapter and passed in, so an item listener that
            // reads the clicked view gets one.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        } else if (name.startsWith("row:") || name.startsWith("hold:")) {
            ListView list = (ListView) v;
            int row = Integer.parseInt(kv[1]);
            // Children are indexed from the first visible row, so row 5 with row 3 first is child
            // 2; the row must be laid out on screen.
            View item = list.getChildAt(row - list.getFirstVisiblePosition());
            // hold long-presses the row; otherwise the row's own click listener is preferred over
            // the list's item click.
            if (name.startsWith("hold:")) item.performLongClick();
            else if (item.hasOnClickListeners()) item.performClick();
            else list.performItemClick(item, row, list.getItemIdAtPosition(row));
        } else {
            v.performClick();
        }
    }

    /**
     * A showing dialog is searched before the activity window, so a dialog button wins over a
     * window view with the same id name.
     */
    private View find(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked, and only while it is showing.
        View v = dialog != null && dialog.isShowing() ? dialog.findViewById(id(name)) : null;
        if (v == null) v = current.getWindow().getDecorView().findViewById(id(name));
        if (v == null) throw new IllegalArgumentException("no view " + name + " on " + current.getClass().getSimpleName());
        return v;
    }

    private static <T> T find(View v, Class<T> type) {
        // Only the match's own visibility is checked; children of a hidden group are still
        // searched.
        if (type.isInstance(v) && v.getVisibility() == View.VISIBLE) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Id names resolve in the current activity's package, so step names must be the layout id
     * names.
     */
    private int id(String name) {
        return current.getResources().getIdentifier(name, "id", current.getPackageName());
    }

    private static void dump(View v, int depth) {
        // A view that is not visible is skipped with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // TextView subclasses such as buttons and fields print too, indented two spaces per level.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  ".repeat(depth) + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }
}
