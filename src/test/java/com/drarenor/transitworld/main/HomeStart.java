/*
 * Shared helpers for the home tests: launch brings up home through the splash screen, fix sends a
 * GPS location, settle gives background work time to post back to the main thread, and map fetches
 * the GoogleMap. fix and map act on the running app and activity, so tests call launch before
 * them.
 */
package com.drarenor.transitworld.main;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.drarenor.transitworld.SplashScreen;
import com.google.android.gms.maps.GoogleMap;
import com.drarenor.transitworld.parisp.R;
import com.google.android.gms.maps.SupportMapFragment;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Starts home as a device does on a later launch (permission given, onboarding done) and lets its work finish. */
class HomeStart {
    static HomeActivity launch() {
        Application app = RuntimeEnvironment.getApplication();
        // Both location permissions are granted, and location mode is set to high accuracy.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Settings.Secure.putInt(app.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        app.getSharedPreferences("ON_BOARDING", 0).edit().putBoolean("IS_ONBOARDING_DONE", true).commit();
        Robolectric.buildActivity(SplashScreen.class, new Intent(Intent.ACTION_MAIN)).setup();
        // getNextStartedActivity takes the intent the splash started, so home is built from it.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup().get();
        settle();
        return home;
    }

    /** The user's position as the GPS reports it. */
    static void fix(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        Shadows.shadowOf(lm).simulateLocation(fix);
        settle();
    }

    /** Runs the main looper while background tasks and server answers come in. */
    static void settle() {
        // Thirty rounds of idling, each with a 30 ms sleep, about 0.9 s in all; unlike a condition
        // wait, it always runs the full count.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                // Wrapped in an unchecked exception so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
    }

    static GoogleMap map(HomeActivity home) {
        // A one-element array, so the lambda can hand the map out.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Idling runs the getMapAsync callback; if it hasn't run, null is returned.
        ShadowLooper.idleMainLooper();
        return map[0];
    }
}
