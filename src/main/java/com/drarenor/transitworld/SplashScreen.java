/*
 * On launch, counts a session, then continues at once if fine or coarse location is already
 * granted, or asks for location permission first. Continuing unpacks the bundled GTFS database
 * when it is missing or older than a fixed cutoff. It then shows three onboarding pages, or goes
 * straight to HomeActivity when the flag in the "ON_BOARDING" preferences says onboarding is done.
 * Finishing onboarding sets that flag and opens home. A permission result with request code 1, and
 * declining the rationale dialog, both lead to the same continuation, so the app goes on whether
 * or not permission is granted.
 */
package com.drarenor.transitworld;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.safedk.android.utils.Logger;
import com.drarenor.transitworld.main.HomeActivity;
import com.drarenor.transitworld.main.AppPrefs;
import com.drarenor.transitworld.parisp.R;

import cn.pedant.SweetAlert.SweetAlertDialog;
import drawables.OnboardingActivity;
import drawables.OnboardingPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SplashScreen extends OnboardingActivity {
    private Context activityContext;
    private static String[] locationAndStoragePermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    /**
     * Requested together under request code 1, the code onRequestPermissionsResult matches.
     */
    private static String[] locationPermissions = new String[]{
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Each page gets the same colours, and its text sizes are converted from dp to pixels through
     * dpToPixels with this activity as the context.
     */
    private OnboardingPage createPage(String title, String description, int iconRes) {
        OnboardingPage onboardingPage = new OnboardingPage(title, description, iconRes);
        onboardingPage.setBackgroundColor(R.color.black_transparent_image);
        onboardingPage.setTitleColor(R.color.white);
        onboardingPage.setDescriptionColor(R.color.grey_200);
        onboardingPage.setTitleTextSize(dpToPixels(8, this));
        onboardingPage.setDescriptionTextSize(dpToPixels(6, this));
        return onboardingPage;
    }

    /**
     * Written to the private "ON_BOARDING" preferences under the key that isOnboardingDone reads;
     * apply() saves in the background.
     */
    private void setOnboardingDone(boolean done) {
        getSharedPreferences("ON_BOARDING", MODE_PRIVATE)
                .edit()
                .putBoolean("IS_ONBOARDING_DONE", done)
                .apply();
    }

    /**
     * Runs on the calling thread, which from onCreate is the main thread. Example: a file whose
     * lastModified is at or after the cutoff is left alone, and nothing is stored.
     */
    private void prepareGtfsDatabase() {
        File dbFile = new File(getFilesDir(), ".gtfs.db");
        if (!dbFile.exists() || dbFile.lastModified() < 1673180916876L) {
            loader.DataLoader.unpackAsset(this, "gtfs.zip");
            // The stored value is recorded only after a fresh unpack, so it describes the new
            // database file.
            AppPrefs.storeValue(
                    getString(R.string.validator),
                    AppPrefs.getFileInfo(this, ".gtfs.db")
            );
        }
    }

    private boolean isOnboardingDone() {
        return getSharedPreferences("ON_BOARDING", MODE_PRIVATE)
                .getBoolean("IS_ONBOARDING_DONE", false);
    }

    /**
     * The splash finishes right after starting home, so pressing back from home does not return
     * here.
     */
    private void openHomeActivity() {
        safeStartActivity(this, new Intent(this, HomeActivity.class));
        finish();
    }

    /**
     * The single path after permission handling. The database is prepared before either branch, so
     * both onboarding and home find it on disk.
     */
    private void continueAfterPermissions() {
        prepareGtfsDatabase();
        if (!isOnboardingDone()) {
            showOnboarding();
        } else {
            openHomeActivity();
        }
    }

    private void requestLocationPermission() {
        // True when the user has denied before without blocking further prompts; the explanation
        // dialog is shown first in that case.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
            showPermissionDialog();
        } else {
            ActivityCompat.requestPermissions(this, locationPermissions, 1);
        }
    }

    private void showPermissionDialog() {
        Dialog dialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.permission_required))
                .setContentText(getString(R.string.permission_rationale_location))
                .setConfirmText(getString(R.string.ok))
                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog alertDialog) {
                        alertDialog.dismissWithAnimation();
                        ActivityCompat.requestPermissions(SplashScreen.this, SplashScreen.locationPermissions, 1);
                    }
                })
                .setCancelText(getString(R.string.close))
                .setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
                    @Override
                    public void onClick(SweetAlertDialog alertDialog) {
                        alertDialog.dismissWithAnimation();
                        continueAfterPermissions();
                    }
                });
        // Not cancelable, so back or an outside tap cannot dismiss it; each of the two buttons
        // leads on.
        dialog.setCancelable(false);
        // Skipped when the activity is already finishing, because a dialog window can no longer be
        // attached then.
        if (!((Activity) activityContext).isFinishing()) {
            dialog.show();
        }
    }

    /**
     * Three fixed pages. The finish button text, navigation controls and default style are set
     * before the pages are handed to the base class.
     */
    private void showOnboarding() {
        List<OnboardingPage> pages = new ArrayList<>();
        pages.add(createPage(
                "Time table",
                "Offline and Online in your city and nearby!",
                R.drawable.ic_schedules
        ));
        pages.add(createPage(
                "Routes with fare",
                "Intermediate stops and local fare (available in limited locations).",
                R.drawable.ic_route
        ));
        pages.add(createPage(
                "Network map",
                "Pre-downloaded public network maps and fare charts.",
                R.drawable.ic_map
        ));
        setFinishButtonText(getString(R.string.go));
        showNavigationControls(true);
        applyDefaultStyle();
        setOnboardingPages(pages);
    }

    /**
     * Called by the base onboarding screen when its finish button is tapped.
     */
    @Override
    public void onFinishClicked() {
        setOnboardingDone(true);
        openHomeActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the isFinishing check in showPermissionDialog.
        activityContext = this;
        // Runs on every onCreate, including when the activity is recreated.
        AppPrefs.incrementSessionCount(this);

        String systemLanguage = Locale.getDefault().getLanguage();
        if (systemLanguage != null && !systemLanguage.isEmpty()) {
            systemLanguage.equals(getString(R.string.defaultLang));
        }

        // Check location permission
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            continueAfterPermissions();
        } else {
            requestLocationPermission();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // The grant results are not checked, so a denial continues the same way as a grant.
        if (requestCode == 1) {
            continueAfterPermissions();
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Logs first, then starts the activity; a null intent is skipped silently.
     */
    public static void safeStartActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent != null) {
            context.startActivity(intent);
        }
    }
}
