/*
 * Checks that, with location granted and onboarding marked done, the splash screen starts the home
 * activity and finishes itself, and that home's drawer title begins with the departures list
 * title.
 */
package com.drarenor.transitworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.drarenor.transitworld.main.HomeActivity;
import com.drarenor.transitworld.parisp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashOpensHomeWhichShowsItsTitle() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Marks onboarding done in the ON_BOARDING preferences; commit writes it before the splash
        // is built, so the splash goes straight on.
        app.getSharedPreferences("ON_BOARDING", 0).edit().putBoolean("IS_ONBOARDING_DONE", true).commit();

        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, next).setup().get();
        // Runs posted main-looper work so the drawer title is in place before it is read.
        ShadowLooper.idleMainLooper();
        TextView title = home.findViewById(R.id.drawerName);
        assertTrue(title.getText().toString().startsWith(home.getString(R.string.title_activity_departures_list)));
    }
}
