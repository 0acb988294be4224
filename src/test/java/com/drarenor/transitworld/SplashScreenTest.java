/*
 * Checks the splash screen's start paths. With location granted, a first start shows onboarding
 * and only its finish button leads home, while a later start goes straight home. After a denied
 * prompt, a later start shows a permission dialog whose cancel button still leads home.
 * nextStarted pumps the main looper and returns the class name of the next started activity, or
 * null.
 */
package com.drarenor.transitworld;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.drarenor.transitworld.main.HomeActivity;
import com.drarenor.transitworld.parisp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import cn.pedant.SweetAlert.SweetAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each call consumes the started intents up to the one it returns, so a later call sees only
     * newer starts.
     */
    private String nextStarted() {
        ShadowLooper.idleMainLooper();
        Intent next;
        do next = shadowOf(app).getNextStartedActivity(); while (next != null && next.getComponent() == null); // skip the system prompt
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void firstStartShowsOnboardingThenHomeAndSecondStartGoesStraightHome() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashScreen first = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // After setup the timetable file that TransitDataRepository reads exists in the app's
        // files dir.
        assertTrue(new File(app.getFilesDir(), ".gtfs.db").exists());
        // On a first start nothing is started until onboarding is finished.
        assertEquals(null, nextStarted());
        assertEquals("Time table", ((TextView) first.findViewById(R.id.onboardingTitle)).getText().toString());
        // Two presses of next reach the last onboarding page, where the finish button shows.
        first.findViewById(R.id.onboardingNext).performClick();
        first.findViewById(R.id.onboardingNext).performClick();
        TextView finish = first.findViewById(R.id.onboardingFinish);
        assertEquals(View.VISIBLE, finish.getVisibility());
        assertEquals("Go", finish.getText().toString());
        finish.performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted());
        assertTrue(first.isFinishing());

        // Onboarding is now recorded in the same app, so this start opens home without it.
        SplashScreen second = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertEquals(HomeActivity.class.getName(), nextStarted());
        assertTrue(second.isFinishing());
    }

    @Test
    public void afterADenialTheRationaleShowsAndCloseStillReachesHome() {
        SplashScreen first = Robolectric.buildActivity(SplashScreen.class).setup().get();
        ShadowActivity.PermissionsRequest prompt = shadowOf(first).getLastRequestedPermission();
        // The splash asks for location with request code 1, and the answer below must carry the
        // same code.
        assertEquals(1, prompt.requestCode);
        // The system prompt is denied; from then on the system asks for the rationale.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        // -1 is PERMISSION_DENIED, one entry per requested permission.
        first.onRequestPermissionsResult(1, prompt.requestedPermissions, new int[]{-1, -1});
        first.findViewById(R.id.onboardingFinish).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted());

        SplashScreen second = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // With the rationale flag set, the second splash shows a SweetAlertDialog titled
        // permission_required instead of moving on.
        SweetAlertDialog dialog = (SweetAlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.permission_required), ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals(null, nextStarted());
        // Cancel still lets the splash start home and finish.
        dialog.findViewById(R.id.cancel_button).performClick();
        assertEquals(HomeActivity.class.getName(), nextStarted());
        assertTrue(second.isFinishing());
    }
}
