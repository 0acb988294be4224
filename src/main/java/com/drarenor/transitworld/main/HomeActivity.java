/*
 * The main map screen of a transit app: it finds departures around the point the map is centred on
 * and shows them as markers and as a list. Camera-idle events feed refreshDepartures. That method
 * either asks a server through Volley or, with no network, online mode or result, falls back to
 * the local schedule database through LoadStationsTask; both paths end in showStations. Between
 * onPostResume and onStop a handler re-runs refreshRunnable every minute. Location fixes, saved
 * places, the time picker and child activities all steer the shared searchLocation, centerLatLng
 * and departureDate fields.
 */
package com.drarenor.transitworld.main;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.amazon.device.ads.MRAIDPolicy;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.applovin.adview.AppLovinAdView;
import com.applovin.adview.AppLovinAdViewDisplayErrorCode;
import com.applovin.adview.AppLovinAdViewEventListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.facebook.ads.AdSettings;
import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.safedk.android.utils.Logger;
import com.drarenor.transitworld.main.activities.TransitDeparturesListActivity;
import com.drarenor.transitworld.main.activities.TransitStationsListActivity;
import com.drarenor.transitworld.parisp.R;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import billing.BillingUtils;
import billing.InAppBillingManager;
import billing.ProductInfo;
import billing.PurchaseCallback;
import billing.PurchaseManager;
import billing.PurchaseRecord;

import offline.OfflineDbHelper;
import app.timetable.DepartureHelper;
import departures.StationListAdapter;
import transit.ScheduleUtils;
import transit.TransitDataRepository;
import transit.mapinfo.Line;
import saved.places.PlaceType;
import saved.places.SavedItem;
import saved.places.SavedItemList;
import saved.places.SavedPlace;

import com.amplitude.api.Amplitude;
import transit.TimeUtils;
import picker.TimePickerDialog;
import ads.AdController;
import callbacks.AdEventListener;
import store.DeviceCheck;
import cn.pedant.SweetAlert.SweetAlertDialog;
import about.AboutDialog;
import promo.AppPromoDialog;
import dialogs.RouteSelectionDialog;
import api.DeparturesResponse;
import download.OfflineDbInfo;
import places.PlaceSuggestion;
import loader.DataLoader;
import util.ReverseGeocodeTask;

import org.json.JSONException;
import org.json.JSONObject;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The activity registers itself as the map-ready callback, the location listener and the listener
 * for MAX banner and interstitial events and AppLovin ad-view events. Most ad callbacks further
 * down are these interface methods, and their only work is toggling adFocusView or logging.
 */
public class HomeActivity extends AppCompatActivity
        implements
        OnMapReadyCallback,
        LocationListener,
        MaxAdViewAdListener, MaxAdListener,
        AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdViewEventListener, AppLovinAdClickListener {

    /**
     * Readable schedule database opened in onCreate from OfflineDbHelper and closed in onDestroy;
     * being static, it is shared by every instance of this activity.
     */
    public static SQLiteDatabase database;
    public static List<String> supportedCities = Arrays.asList(new String[]{"berlin", "cologne", "frankfurt", "leipzig", "hamburg", "munich", "stuttgart"});
    /**
     * Query layer over the offline timetable used by LoadStationsTask. It is replaced with a fresh
     * instance after each completed offline download so later queries read the new file, and it is
     * closed in onDestroy.
     */
    public static TransitDataRepository stationRepository;
    /**
     * Set to a fixed city in onCreate and used to name the downloaded archive and to build the
     * signed download URL, so it must be assigned before updateGtfsDataIfNeeded runs.
     */
    public static String cityName;
    private static HashMap<String, String> addressCache;
    /**
     * Replaced in onCreate by the comma-separated entries of a string resource; static so other
     * classes can read it.
     */
    public static List<String> holidays = new ArrayList<>();
    /**
     * Loaded lazily from preferences by the home, work and route-planner handlers, and written
     * back by savePlace; null until the first of those runs.
     */
    public static SavedItemList savedPlaces;
    private static SimpleDateFormat timeFormat;
    /**
     * Static so the static marker-click handler sees the map set in onMapReady. It is null until
     * then; updateMapLocation and moveCameraTo check for that, while showStations and
     * showNoResults assume it is set.
     */
    private static GoogleMap googleMap;
    /**
     * Place being edited in the set-home/work dialog. It is preset to the map centre when the
     * dialog opens, replaced by a picked suggestion, nulled by the clear button, and read by
     * savePlace.
     */
    private static SavedPlace selectedPlace;
    /**
     * True when DeviceCheck reports billing support; it chooses PurchaseManager over
     * InAppBillingManager everywhere a purchase is started or product info is read.
     */
    private static boolean useBilling;
    /**
     * Reset to false on every onBillingReady and set true by purchase callbacks or onPurchased. It
     * gates interstitials, the about-dialog purchase button and the drawer menu entries.
     */
    private static boolean premiumPurchased = false;
    private final String logTag = "HOME_ACTIVITY";
    private final int minZoom = 0;
    /**
     * Camera zoom used whenever the map is centred on a single point by moveCameraTo or
     * showLocationOnMap.
     */
    private final int zoomLevel = 16;
    Gson gson = new Gson();
    private Context context;
    UiSettings uiSettings;
    private boolean onlineMode;
    private String noResultsMessage;
    /**
     * Stops onTimeSetupClicked from showing the picker twice and lets onBackPressed dismiss it; it
     * is cleared when a date is chosen or back is pressed.
     */
    private boolean timePickerShown = false;
    /**
     * Stays true until the first onActivityResult. onBillingReady wires the ad listener and
     * requests a banner only while it is true.
     */
    private boolean firstLaunch = true;
    TimePickerDialog.Builder timePicker;
    private ActionBarDrawerToggle drawerToggle;
    private SmoothProgressBar progressBar;
    private Button goButton;
    private Button transitSearchButton;
    private TextView messageText;
    /**
     * Point that departures were last requested for. onCameraIdle compares each new centre against
     * it to skip moves of 100 m or less, and the refresh timer and reload button reuse it.
     */
    private Location searchLocation;
    /**
     * Coordinates passed in the launching intent. With needsInitialFetch set, onCameraIdle moves
     * the camera here once instead of fetching at the first idle position.
     */
    private LatLng initialLatLng;
    private boolean needsInitialFetch = false;
    private StationListAdapter stationAdapter;
    /**
     * Session counter from AppPrefs, read once in onCreate. maybeShowInterstitial needs at least
     * 10 for an interstitial and at least 2 for the promotion dialog.
     */
    private int launchCount;
    List<PurchaseRecord> purchaseHistory;
    private ImageView offlineButton;
    private SupportMapFragment mapFragment;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;
    /**
     * Current map centre, updated on every camera idle. It seeds the route planner, the stations
     * list and the autocomplete bias, and it starts at the default location unless an intent
     * location was given.
     */
    private LatLng centerLatLng;
    private Handler refreshHandler;
    /**
     * Chosen departure time. Null means "leave now", so every consumer substitutes new Date() for
     * null.
     */
    private Date departureDate;
    private RequestQueue requestQueue;
    /**
     * Latest device fix from the fused provider or onLocationChanged. It is null until the first
     * fix; a fix (with location enabled) switches openRoutePlanner to the start-at-my-location
     * branch.
     */
    private Location userLocation;
    private Location defaultLocation;
    private DrawerLayout drawerLayout;
    private RelativeLayout drawerPane;
    private ListView drawerList;
    private Long firstInstallTime;
    private Long lastUpdateTime;
    private int densityDpi;
    FusedLocationProviderClient locationClient;
    private ListView departuresList;
    private ArrayList<Line> lines;
    private ArrayList<DrawerMenuItem> menuItems = new ArrayList<>();
    private RelativeLayout adContainer;
    private MaxAdView bannerAd;
    private AppLovinAdView adView;
    LinearLayout adFocusView;
    private MaxInterstitialAd interstitialAd;
    private TextView titleText;
    private boolean permissionDialogShown = false;
    List<String> alternateDates = new ArrayList<>();
    /**
     * Result of the last InternetCheckTask. refreshDepartures needs it true as well as
     * isNetworkConnected, and it starts true until the first check completes.
     */
    private boolean internetAvailable = true;
    /**
     * False after a successful online fetch and true after an offline load; the refresh timer uses
     * it to choose between refetching and locally pruning expired departures.
     */
    private boolean useCurrentLocation = true;
    /**
     * Set in onCreate and onResume and cleared by showStations after one fit, so only the first
     * result set after each resume moves the camera to the markers.
     */
    private boolean zoomToBounds;
    /**
     * Guards against registering the location callback twice. It is set before requesting, cleared
     * only when removeLocationUpdates completes, and forced true after a station is picked in a
     * child list.
     */
    private boolean locationUpdatesRequested = false;
    /**
     * Self-rescheduling minute tick: each run re-posts itself 60 000 ms later, so exactly one
     * pending copy must exist. scheduleRefresh removes any earlier post before adding a new one,
     * and onStop removes it.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (internetAvailable) {
                if (useCurrentLocation) {
                    // After an offline load (useCurrentLocation true), the tick asks the server
                    // again, giving the online path a chance once connectivity returns.
                    refreshDepartures(searchLocation);
                } else if (lines != null && lines.size() > 0) {
                    // After an online result the tick does not refetch. It drops departures
                    // already earlier than the departure time (or now) from the cached lines and
                    // redraws.
                    showStations(DepartureHelper.removeExpired(lines, (departureDate == null) ? new Date() : departureDate));

                }
            } else {
                // With no reachable internet, each tick re-reads the local database; when
                // departureDate is null that query uses the current time, so the shown departures
                // advance with the clock.
                loadOfflineStations();
            }
            refreshHandler.postDelayed(refreshRunnable, 60 * 1000);
        }
    };
    /**
     * Reverse-geocoded place at the map centre, used as the directions button's destination.
     */
    private SavedPlace centerPlace;
    private ImageView directionsButton;
    private TextView locationText;
    protected String address;
    protected String addressLine1;
    protected String addressLine2;
    private String versionName;
    private String deviceId;
    InAppBillingManager inAppBilling;
    PurchaseManager purchaseManager;
    ProductInfo productInfo;
    private ImageView goProButton;
    /**
     * Makes only the first loadInterstitial of this activity instance request an Amazon bid before
     * loading the MAX interstitial.
     */
    private boolean firstInterstitial = true;

    /**
     * Stores the place as home for HOME and as work for any other type, but only when
     * SavedPlace.isValid accepts selectedPlace. The dialog is dismissed either way.
     */
    private void savePlace(String alias, PlaceType savedPlaceType, Dialog dialog, View v) {
        if (SavedPlace.isValid(selectedPlace)) {
            selectedPlace.setAlias(alias);
            selectedPlace.setSavedPlaceType(savedPlaceType);
            if (savedPlaceType == PlaceType.HOME) {
                savedPlaces.setHome(SavedItem.fromPlace(selectedPlace), true);
            } else {
                savedPlaces.setWork(SavedItem.fromPlace(selectedPlace), true);
            }
            // Persists the whole list after the change so the saved place survives restarts.
            AppPrefs.saveSavedItems(context, savedPlaces);
            EventTracker.trackSetPlace(savedPlaceType);
        }
        dialog.dismiss();
    }

    /**
     * Applies a date from the time picker. A non-null date shows its time and a date line, while
     * null returns to "leave now" and hides the date; either way departures are fetched again for
     * the current search location.
     */
    private void setDepartureDate(TextView timeText, TextView dateText, View dateDivider, Date date) {
        timePickerShown = false;
        if (date != null) {
            SimpleDateFormat dateFormatter = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
            departureDate = date;
            timeText.setText(getTimeFormat().format(departureDate));
            dateText.setVisibility(View.VISIBLE);
            dateDivider.setVisibility(View.VISIBLE);
            dateText.setText(dateFormatter.format(departureDate));
        } else {
            timeText.setText(R.string.leave_now);
            dateText.setVisibility(View.GONE);
            dateDivider.setVisibility(View.GONE);
            departureDate = null;
        }
        refreshDepartures(searchLocation);
    }

    /**
     * Local fallback that does nothing until a search location exists. Otherwise it shows
     * progress, swaps the message to "searching" only if the message was visible, marks the title
     * offline and runs LoadStationsTask, which later calls showStations.
     */
    private void loadOfflineStations() {
        if (searchLocation != null) {
            progressBar.setVisibility(View.VISIBLE);

            if (messageText.getVisibility() == View.VISIBLE) {
                messageText.setText(R.string.slideup_searching_departures_nearby);
                goButton.setVisibility(View.GONE);
                transitSearchButton.setVisibility(View.GONE);
            }
            titleText.setText(getString(R.string.title_activity_departures_list) + getString(R.string.offline));
            new LoadStationsTask().execute();
        }
    }

    /**
     * Jumps without animation to a point at the fixed zoom with no tilt. The camera idle that
     * follows is what triggers a fetch for that point.
     */
    private void moveCameraTo(LatLng latLng) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoomLevel)
                .tilt(0)
                .build();
        if (googleMap != null) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Resolves a name inside the app's internal files directory; both the downloaded archive and
     * the unpacked database are located through it.
     */
    private static File getDbFile(Context c, String name) {
        File cacheDir = c.getFilesDir();
        return new File(cacheDir, name);
    }

    /**
     * Tries the store app's market link first. startActivitySafely lets ActivityNotFoundException
     * through, so a device without a store app falls back to the web page link, and any failure
     * there is swallowed.
     */
    private void rateApp() {
        String appPackageName = context.getPackageName();
        try {
            startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            try {
                startActivitySafely(this, new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                AppPrefs.logResponse(logTag, "Not able to open store intent!" + anfe.getMessage());
            } catch (Exception e) {
            }
        }
    }

    /**
     * Builds route-planner arguments. With location enabled and a fix, the start is the user's
     * position, labelled "your location" with the centre address, and a destination is used only
     * if SavedPlace.isValid accepts it. Otherwise the start is the map centre and any non-null
     * destination is used. Unset values stay empty strings, and the start place id is always
     * empty. Without network, only the internet dialog appears.
     */
    private void openRoutePlanner(SavedPlace destinationPlace) {
        EventTracker.trackRoutePlanner();
        if (isNetworkConnected()) {
            String startName, startAddress;
            String startPlaceLat = "", startPlaceLng = "";
            String startPlaceId = "";
            boolean isMyLocationAvailable;
            String destinationPlaceName = "", destinationPlaceAddress = "";
            String destinationPlaceLat = "", destinationPlaceLng = "";
            String destinationPlaceId = "";
            if (AppPrefs.isLocationEnabled(context) && userLocation != null) {// Check if location setting is enable or not | Check if Location available or not
                startName = getString(R.string.your_location);
                startAddress = address;
                startPlaceLat = userLocation.getLatitude() + "";
                startPlaceLng = userLocation.getLongitude() + "";
                if (SavedPlace.isValid(destinationPlace)) {
                    destinationPlaceName = destinationPlace.getName();
                    destinationPlaceAddress = destinationPlace.getSubtitle();
                    if (destinationPlace.getGeoCoordinate() != null) {
                        destinationPlaceLat = destinationPlace.getGeoCoordinate().latitude + "";
                        destinationPlaceLng = destinationPlace.getGeoCoordinate().longitude + "";
                    }
                    if (destinationPlace.getPlaceId() != null)
                        destinationPlaceId = destinationPlace.getPlaceId();
                }
                isMyLocationAvailable = true;
            } else {
                startName = startAddress = address;
                // This branch needs centerLatLng, which is set in onCreate when no intent location
                // was given and by every camera idle.
                startPlaceLat = centerLatLng.latitude + "";
                startPlaceLng = centerLatLng.longitude + "";
                if (destinationPlace != null) {
                    destinationPlaceName = destinationPlace.getName();
                    destinationPlaceAddress = destinationPlace.getSubtitle();
                    if (destinationPlace.getGeoCoordinate() != null) {
                        destinationPlaceLat = destinationPlace.getGeoCoordinate().latitude + "";
                        destinationPlaceLng = destinationPlace.getGeoCoordinate().longitude + "";
                    }
                    if (destinationPlace.getPlaceId() != null)
                        destinationPlaceId = destinationPlace.getPlaceId();
                }
                isMyLocationAvailable = false;
            }
            openRoutePlannerWithPlaces(startName, startAddress, startPlaceLat, startPlaceLng, startPlaceId, destinationPlaceName, destinationPlaceAddress, destinationPlaceLat, destinationPlaceLng, destinationPlaceId, isMyLocationAvailable);
        } else {
            showInternetDialog();
        }
    }

    /**
     * Rasterises the marker drawable at a size tied to screen density. Width is densityDpi / 8 and
     * height is 1.35 times that; for example, 480 dpi gives 60 × 81 px and 320 dpi gives 40 × 54
     * px.
     */
    private BitmapDescriptor createMarkerIcon(Drawable drawable) {
        Canvas canvas = new Canvas();
        int width = densityDpi / 8;
        int height = (int) (width * 1.35);
        Bitmap iconBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(iconBitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(iconBitmap);
    }

    /**
     * Starts the purchase flow for the device's SKU directly, but only once product details are
     * known; with productInfo null nothing happens. openPremiumPurchase, by contrast, can launch
     * without details.
     */
    private void startPurchase() {
        Amplitude.getInstance().logEvent("IAP_Started");
        if (productInfo != null) {
            if (useBilling) {
                purchaseManager.purchase(deviceId);
            } else {
                inAppBilling.launchPurchase(HomeActivity.this, "inapp", deviceId);
            }
        }
    }

    /**
     * Online departures request for a point at the chosen time, or now if none is set. The
     * location is captured by the success lambda, so searchLocation is replaced only when data
     * comes back.
     */
    private void fetchNearbyStations(Location location) {
        String serverUri = getString(R.string.aws_base_url);
        Date referenceDate = departureDate != null ? departureDate : new Date();
        String url = DepartureHelper.buildRequestUrl(serverUri, location.getLatitude(), location.getLongitude(), referenceDate);
        AppPrefs.logResponse("getNearbyStationInfo", "Real time URI: " + url);
        Request<JSONObject> request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> onNearbyStationsReceived(location, response),
                error -> onNearbyStationsError(error));
        // 5 000 ms timeout, no retries and no backoff, so a slow server reaches the error handler,
        // and with it the offline path, after about five seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        // Tagged with the activity so refreshDepartures can cancel it through
        // requestQueue.cancelAll(this) before issuing a newer request.
        request.setTag(this);
        requestQueue.add(request);
    }

    /**
     * Parses the reply with Gson and turns it into Line objects for the reference time. A
     * non-empty result is shown and marks the state as online (useCurrentLocation false, plain
     * title). An empty result or any parsing exception falls back to the local database for the
     * same search.
     */
    private void onNearbyStationsReceived(Location location, JSONObject response) {
        try {
            DeparturesResponse departuresResult = new Gson().fromJson(response.toString(), DeparturesResponse.class);
            Date referenceDate = departureDate != null ? departureDate : new Date();
            ArrayList<Line> result = DepartureHelper.buildDepartures(departuresResult, referenceDate);
            if (result.size() > 0) {
                showStations(result);
                useCurrentLocation = false;
                this.searchLocation = location;
                titleText.setText(getString(R.string.title_activity_departures_list));
            } else {
                loadOfflineStations();
            }
        } catch (Exception e) {
            e.printStackTrace();
            loadOfflineStations();
        }
    }

    /**
     * Any network or HTTP error is reported with a short toast and answered from the local
     * database instead.
     */
    private void onNearbyStationsError(VolleyError error) {
        AppPrefs.logResponse("getNearbyStationInfo", "Volley Error: " + error.getMessage());
        Toast.makeText(context, getString(R.string.toast_displaying_offline_data), Toast.LENGTH_SHORT).show();
        loadOfflineStations();
    }

    /**
     * Rough location used when the user declines permission or location is off. The Location
     * object is created up front and filled in by the response handler.
     */
    private void fetchApproxLocation() {
        final Location location = new Location("");
        Uri uri = Uri.parse(getString(R.string.approx_location_url));

        Request<JSONObject> request = new JsonObjectRequest(
                Request.Method.GET,
                uri.toString(),
                null,
                response -> onApproxLocationReceived(location, response),
                error -> onApproxLocationError(error));
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        requestQueue.add(request);
    }

    /**
     * Uses the lat and lon fields when both are present. A missing field or a JSONException falls
     * back to the city coordinates from resources, and the map is centred either way.
     */
    private void onApproxLocationReceived(Location location, JSONObject response) {
        try {
            if (response.has("lat") && response.has("lon")) {
                location.setLatitude(response.getDouble("lat"));
                location.setLongitude(response.getDouble("lon"));
            } else {
                location.setLatitude(Double.parseDouble(getString(R.string.lat)));
                location.setLongitude(Double.parseDouble(getString(R.string.lng)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            location.setLatitude(Double.parseDouble(getString(R.string.lat)));
            location.setLongitude(Double.parseDouble(getString(R.string.lng)));
        }
        updateMapLocation(location);
        AppPrefs.logResponse(logTag, "Approx Location: " + location.toString());
    }

    /**
     * A failed request centres on defaultLocation, which holds the same resource coordinates.
     */
    private void onApproxLocationError(VolleyError error) {
        AppPrefs.logResponse("getNetworkLocation", "Failed to get result from server: " + error);
        updateMapLocation(defaultLocation);
    }

    /**
     * Registers for fused updates at most once; without fine-location permission it shows the
     * permission dialog instead. Callbacks are delivered on the looper of the calling thread, here
     * the main thread.
     */
    private void requestLocationUpdates() {
        if (!locationUpdatesRequested) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            } else {
                locationUpdatesRequested = true;
                locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.myLooper());
            }
        }
    }

    /**
     * Removal is asynchronous, so the flag is cleared only once the task completes; calling this
     * when nothing was requested just logs.
     */
    private void stopLocationUpdates() {
        if (!locationUpdatesRequested) {
            Log.d(logTag, "stopLocationUpdates: updates never requested, no-op.");
        } else {
            locationClient.removeLocationUpdates(locationCallback).addOnCompleteListener(this, task -> locationUpdatesRequested = false);
        }
    }

    private void removeRefreshCallbacks() {
        if (refreshHandler != null) {
            refreshHandler.removeCallbacks(refreshRunnable);
        }
    }

    /**
     * Downloads the city archive into internal storage as <city>.zip. On completion it unpacks the
     * archive, passes the unpacked .gtfs.db file and the validator string to an AppPrefs helper,
     * rebuilds stationRepository, stamps the update time and toasts. On failure it only logs, and
     * the manager is released on both outcomes.
     */
    private void downloadOfflineDatabase(OfflineDbInfo result, Context c) {
        ThinDownloadManager downloadManager = new ThinDownloadManager(4);
        Uri downloadUri = Uri.parse(result.getDownloadUrl());
        File cityZip = getDbFile(c, cityName + ".zip");
        Uri destinationUri = Uri.parse(cityZip.getAbsolutePath());
        DownloadRequest downloadRequest = new DownloadRequest(downloadUri)
                .addCustomHeader("Auth-Token", "YourTokenApiKey")
                .setRetryPolicy(new com.thin.downloadmanager.DefaultRetryPolicy())
                .setDestinationURI(destinationUri)
                .setPriority(DownloadRequest.Priority.HIGH)
                .setStatusListener(new DownloadStatusListenerV1() {
                    @Override
                    public void onDownloadComplete(DownloadRequest downloadRequest) {
                        AppPrefs.logResponse("DownloaderJson", "Updated offline DB");
                        DataLoader.unpackDownload(context, cityZip);
                        AppPrefs.obfuscateFile(context.getString(R.string.validator), getDbFile(context, ".gtfs.db"));
                        // A new repository is needed here so later LoadStationsTask queries read
                        // the freshly unpacked file.
                        stationRepository = new TransitDataRepository(context);
                        // Recording the time restarts the seven-day staleness window checked by
                        // updateGtfsDataIfNeeded.
                        AppPrefs.setLastDbUpdateTime(context, System.currentTimeMillis());
                        Toast.makeText(context, "Updated offline data.", Toast.LENGTH_SHORT).show();
                        downloadManager.release();
                    }

                    @Override
                    public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {
                        AppPrefs.logResponse("DownloaderJson", "Failed to update. Will try again later.");
                        downloadManager.release();
                    }

                    @Override
                    public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {
                        AppPrefs.logResponse("DownloaderJson", "Download status: " + downloadedBytes + "/" + totalBytes + " (" + progress + "%)");
                    }
                });
        downloadManager.add(downloadRequest);
    }

    /**
     * Asks the downloader endpoint, with a signed URL built from the city and the installed data
     * version, for download details; the reply is handled by onOfflineDataReceived.
     */
    private void requestGtfsDownload(Context c, RequestQueue queue, int dataVersion) {
        String url_gtfsDownloader = AppPrefs.buildSignedUrl(c.getString(R.string.aws_gtfs_downloader), cityName, dataVersion);
        AppPrefs.logResponse("DownloaderJson", url_gtfsDownloader);
        Request<JSONObject> request = new JsonObjectRequest(Request.Method.GET, url_gtfsDownloader, null, response -> onOfflineDataReceived(c, response), HomeActivity::onOfflineDataError);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 0f));
        // Add the request to the RequestQueue.
        queue.add(request);
    }

    private static void onOfflineDataError(VolleyError volleyError) {
        AppPrefs.logResponse("DownloaderJson", "Failed to get result from server: " + volleyError);
    }

    /**
     * A download starts only when the reply carries a non-empty download URL; with an empty or
     * absent URL nothing is fetched.
     */
    private void onOfflineDataReceived(Context c, JSONObject response) {
        AppPrefs.logResponse("DownloaderJson", response.toString());
        OfflineDbInfo result = new Gson().fromJson(response.toString(), OfflineDbInfo.class);
        System.out.println(result);
        if (result.getDownloadUrl() != null && !result.getDownloadUrl().isEmpty()) {
            downloadOfflineDatabase(result, c);
        }
    }

    /**
     * Listener callback that stores a non-null fix as userLocation and recentres the map on the
     * given location; any exception is only printed.
     */
    @Override
    public void onLocationChanged(Location location) {
        try {
            if (location != null) {
                userLocation = location;
            }
            AppPrefs.logResponse("Home My Location:", userLocation.getLatitude() + ", " + userLocation.getLongitude());
            updateMapLocation(location);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the install and update timestamps from the package manager. If the package lookup
     * fails, both fall back to one fixed constant so onBillingReady and updateGtfsDataIfNeeded
     * never unbox null.
     */
    private void loadInstallTimes() {
        try {
            firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;
            lastUpdateTime = getPackageManager().getPackageInfo(getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException e) {
            firstInstallTime = 1673180916876L;
            lastUpdateTime = 1673180916876L;
            e.printStackTrace();
        }
    }

    /**
     * Zooms so every marker is visible while keeping the map centre where it is. The larger
     * north/south and east/west distances from the centre become spans applied on both sides. For
     * example, centre (48.85, 2.35) with bounds SW (48.84, 2.33) and NE (48.87, 2.36) gives
     * latSpan 0.02 and lngSpan 0.02, so the box is (48.83, 2.33) to (48.87, 2.37), centred on the
     * original point.
     */
    private void fitCameraToBounds(LatLngBounds bounds) {
        // Falls back to the search point when no camera idle has set the centre yet;
        // searchLocation must then be non-null.
        if (centerLatLng == null) {
            centerLatLng = new LatLng(searchLocation.getLatitude(), searchLocation.getLongitude());
        }
        // Find the latitude and longitude spans of the boundary
        double latSpan = Math.max(Math.abs(bounds.southwest.latitude - centerLatLng.latitude),
                Math.abs(bounds.northeast.latitude - centerLatLng.latitude));
        double lngSpan = Math.max(Math.abs(bounds.southwest.longitude - centerLatLng.longitude),
                Math.abs(bounds.northeast.longitude - centerLatLng.longitude));

        // Initialize a new builder with the given center point
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        builder.include(centerLatLng);

        // Add a new point extending to the north-east of the center
        builder.include(new LatLng(centerLatLng.latitude + latSpan, centerLatLng.longitude + lngSpan));

        // Add a new point extending to the south-west of the center
        builder.include(new LatLng(centerLatLng.latitude - latSpan, centerLatLng.longitude - lngSpan));

        // Create the boundaries and move the camera
        LatLngBounds centeredBounds = builder.build();

        // Uses 5 px padding. The animation ends in another camera idle, which does nothing because
        // the centre stays within 100 m of searchLocation.
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(centeredBounds, 5));
    }

    /**
     * Single entry point for starting the minute tick; removing first keeps at most one pending
     * refreshRunnable after repeated resumes.
     */
    private void scheduleRefresh() {
        removeRefreshCallbacks();
        if (refreshHandler != null) {
            refreshHandler.postDelayed(refreshRunnable, 60 * 1000);
        }
    }

    /**
     * Local purchase flag stored in a private preferences file, keyed by the SKU id. When it is
     * set, onResume skips onBillingReady and with it all ad setup.
     */
    private boolean hasPurchaseRecord() {
        return getSharedPreferences("ANASOLUTE_BILLING", Context.MODE_PRIVATE).getBoolean(deviceId, false);
    }

    /**
     * Passes the purchase listener from getAdClickListener, which is null when premium is owned or
     * product details are unknown, plus a listener that does nothing.
     */
    public void showAboutDialog() {
        AboutDialog.show(
                HomeActivity.this,
                getString(R.string.app_name),
                "TransitApps",
                "com.drarenor.transitworld.parisp",
                getString(R.string.privacy_policy_url),
                R.drawable.map_box_shot,
                useBilling,
                premiumPurchased,
                getAdClickListener(),
                getNoOpClickListener(HomeActivity.this),
                null
        );
    }

    private View.OnClickListener getAdClickListener() {
        if (!premiumPurchased && (productInfo != null)) {
            return this::onPurchaseClicked;
        }
        return null;
    }

    private void onPurchaseClicked(View v) {
        startPurchase();
    }

    /**
     * Stores the result as the current lines, then updates the UI only while the departures list
     * is visible. A non-empty result hides the messages and redraws one marker per line, each
     * tagged with its Line for onMarkerClicked. It fits the camera once when zoomToBounds is set
     * and creates or refreshes the adapter. An empty result shows the no-results state.
     */
    public void showStations(ArrayList<Line> result) {
        lines = result;
        if (departuresList.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.INVISIBLE);
            if (result.size() > 0) {
                messageText.setVisibility(View.GONE);
                goButton.setVisibility(View.GONE);
                transitSearchButton.setVisibility(View.GONE);
                googleMap.clear();
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // One bitmap descriptor is built and reused for every marker rather than one per
                // line.
                Drawable markerDrawable = context.getResources().getDrawable(R.drawable.station_marker_drawable);
                BitmapDescriptor icon = createMarkerIcon(markerDrawable);
                for (int i = 0; i < result.size(); i++) {
                    Line line = result.get(i);
                    Marker marker = googleMap.addMarker(new MarkerOptions()
                            .position(new LatLng(line.lat, line.lng))
                            .title(line.name)
                            .icon(icon)
                    );
                    marker.setTag(line);
                    builder.include(new LatLng(line.lat, line.lng));
                }
                LatLngBounds bounds = builder.build();
                if (zoomToBounds) {
                    fitCameraToBounds(bounds);
                    zoomToBounds = false;
                }
                if (stationAdapter == null) {
                    stationAdapter = new StationListAdapter(context, result);
                    departuresList.setAdapter(stationAdapter);
                } else {
                    stationAdapter.updateStations(result);
                }
            } else {
                showNoResults();
            }
        }
    }

    /**
     * Clears markers and empties the list, then shows the "no results, move the map" message with
     * the go button, which recentres on the default city location.
     */
    public void showNoResults() {
        googleMap.clear();
        if (stationAdapter != null) {
            stationAdapter.updateStations(new ArrayList<>());
        }
        messageText.setVisibility(View.VISIBLE);
        messageText.setText(noResultsMessage);
        goButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * The first call in this activity instance requests an Amazon interstitial bid and passes
     * either the bid response or the error to the MAX interstitial as a local extra before loading
     * it. Later calls load the MAX ad directly. interstitialAd must already exist, which
     * initInterstitial ensures.
     */
    void loadInterstitial() {
        if (firstInterstitial) {
            firstInterstitial = false;
            // Load Amazon interstitial
            DTBAdRequest loader = new DTBAdRequest();
            loader.setSizes(new DTBAdSize.DTBInterstitialAdSize(getString(R.string.amzn_interstitial_slot_uuid)));
            loader.loadAd(new DTBAdCallback() {
                @Override
                public void onFailure(AdError adError) {
                    Log.e("AdError", "Oops interstitial ad load has failed: " + adError.getMessage());
                    interstitialAd.setLocalExtraParameter("amazon_ad_error", adError);
                    interstitialAd.loadAd();
                }

                @Override
                public void onSuccess(DTBAdResponse dtbAdResponse) {
                    interstitialAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                    interstitialAd.loadAd();
                }
            });
        } else {
            interstitialAd.loadAd();
        }
    }

    /**
     * Destroys any previous interstitial before creating a new one, so repeated onBillingReady
     * calls do not leave earlier instances with listeners attached.
     */
    void initInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        interstitialAd = new MaxInterstitialAd(getString(R.string.applovin_interstitial_adId), this);
        interstitialAd.setListener(this);
        loadInterstitial();
    }

    /**
     * An interstitial shows only when the session count is at least 10, premium is not owned, an
     * ad is ready and the last display was over 86 400 000 ms (24 h) ago. For example, launchCount
     * 12 with a last display 25 h ago shows it and records the time. Otherwise, from the second
     * session on, the promotion dialog is shown once and flagged so it never repeats.
     */
    private void maybeShowInterstitial() {
        if (launchCount >= 10 && !premiumPurchased && interstitialAd.isReady() && ((AppPrefs.getAdDisplayTime(this) + (24 * 60 * 60 * 1000)) < System.currentTimeMillis())) {
            AppPrefs.recordAdDisplayTime(this);
            interstitialAd.showAd();
        } else {
            if (launchCount >= 2 && !AppPrefs.isPromotionShown(this)) {
                showWordGamePromo();
                AppPrefs.setPromotionShown(this, true);
            }
        }
    }

    /**
     * Builds the cross-promotion dialog and shows it only while the activity is not finishing.
     */
    public void showWordGamePromo() {
        Dialog d = AppPromoDialog.createDialog(this, "com.drarenor.transitworld.parisp",
                "Nav Wonders", "com.navwonders.wordlet");
        if (!((Activity) context).isFinishing()) {
            d.show();
        }
    }

    /**
     * Packs start and destination into extras for RoutePlannerActivity. The receiver must read
     * these exact keys; "startPlaceAddress" and "destinationAddress" differ from the parameter
     * names. The result arrives under request code 1405.
     */
    public void openRoutePlannerWithPlaces(String startPlaceName, String startAddress, String startPlaceLat, String startPlaceLng, String startPlaceId, String destinationPlaceName, String destinationPlaceAddress, String destinationPlaceLat, String destinationPlaceLng, String destinationPlaceId, Boolean isMyLocationAvailable) {
        Intent transitPlannerActivity;
        transitPlannerActivity = new Intent(HomeActivity.this, RoutePlannerActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("startPlaceName", startPlaceName);
        bundle.putString("startPlaceAddress", startAddress);
        bundle.putString("startPlaceLat", startPlaceLat);
        bundle.putString("startPlaceLng", startPlaceLng);
        bundle.putString("startPlaceId", startPlaceId);
        bundle.putString("destinationPlaceName", destinationPlaceName);
        bundle.putString("destinationAddress", destinationPlaceAddress);
        bundle.putString("destinationPlaceLat", destinationPlaceLat);
        bundle.putString("destinationPlaceLng", destinationPlaceLng);
        bundle.putString("destinationPlaceId", destinationPlaceId);
        bundle.putBoolean("isMyLocationAvailable", isMyLocationAvailable);
        transitPlannerActivity.putExtras(bundle);
        startActivityForResultSafely(this, transitPlannerActivity, 1405);
    }

    /**
     * Dialog for choosing a home or work address with place autocomplete; without network the
     * internet dialog is shown instead. selectedPlace is preset to the current map-centre address,
     * so Done saves that when no suggestion is picked. A picked suggestion replaces it, and the
     * clear button empties the field and nulls it.
     */
    public void showSetPlaceDialog(PlaceType placeType) {
        if (isNetworkConnected()) {
            EventTracker.trackSetPlaceOpen(placeType);
            final Dialog setPlaceDialog;
            View v = View.inflate(context, R.layout.set_home_dialog, null);
            String placeName;
            TextView dialogName = v.findViewById(R.id.dialogName);
            if (placeType == PlaceType.HOME) {
                dialogName.setText(getString(R.string.set_home_address));
                placeName = getString(R.string.home);
            } else {
                dialogName.setText(getString(R.string.set_work_address));
                placeName = getString(R.string.work);
            }
            AutoCompleteTextView homeView = v.findViewById(R.id.homeLocationTextView);
            // Suggestions are requested only after four typed characters.
            homeView.setThreshold(4);
            // Autocomplete is biased to the map centre, or to the resource city coordinates when
            // no centre is known.
            LatLng location = centerLatLng;
            if (location == null) {
                String lat = getString(R.string.lat);
                String lng = getString(R.string.lng);
                location = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
            }
            // Bias seek to current location
            PlaceAutocompleteAdapter placeAutocompleteAdapter = new PlaceAutocompleteAdapter(context, R.layout.custom_autocomplete_item, location, requestQueue);
            homeView.setAdapter(placeAutocompleteAdapter);
            selectedPlace = SavedPlace.create(addressLine1, addressLine2, "", centerLatLng);
            homeView.setText(address);
            homeView.setOnItemClickListener((parent, view, position, id) -> onAddressSelected(homeView, placeAutocompleteAdapter, parent, view, position, id));
            View clearButton = v.findViewById(R.id.clearButton);
            clearButton.setOnClickListener(view -> clearAddress(homeView, view));
            View closeButton = v.findViewById(R.id.closeButton);
            Button doneButton = v.findViewById(R.id.doneButton);
            doneButton.setBackgroundResource(R.drawable.blue_button_background);
            setPlaceDialog = new Dialog(context);
            setPlaceDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            setPlaceDialog.setContentView(v);
            doneButton.setOnClickListener(view -> {
                savePlace(placeName, placeType, setPlaceDialog, view);
            });

            closeButton.setOnClickListener(view -> {
                dismissDialog(setPlaceDialog, view);
            });
            // Pins the dialog to the top-left corner with zero offsets.
            WindowManager.LayoutParams wmlp = setPlaceDialog.getWindow().getAttributes();
            wmlp.gravity = Gravity.TOP | Gravity.LEFT;
            wmlp.x = 0;   //x position
            wmlp.y = 0;   //y position
            setPlaceDialog.getWindow().setAttributes(wmlp);
            if (!((Activity) context).isFinishing()) {
                setPlaceDialog.show();
            }
            // Closes any suggestion drop-down raised by setting the preset text.
            homeView.dismissDropDown();
        } else {
            showInternetDialog();
        }
    }

    /**
     * Passes the map centre as lat and lng extras, so centerLatLng must be non-null. It uses
     * request code 1979, which onActivityResult handles by moving to the chosen station.
     */
    public void openStationsList() {
        Intent stationsListActivity = new Intent(HomeActivity.this, TransitStationsListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putDouble("lat", centerLatLng.latitude);
        bundle.putDouble("lng", centerLatLng.longitude);
        stationsListActivity.putExtras(bundle);
        startActivityForResultSafely(this, stationsListActivity, 1979);
    }

    public void openTariffList() {
        EventTracker.trackTariffOpen();
        Intent tariffListActivity = new Intent(HomeActivity.this, TariffPlanListActivity.class);
        startActivityForResultSafely(this, tariffListActivity, 1001);
    }

    /**
     * Shares request code 1979 with the stations list, so its result is handled the same way.
     */
    public void openDeparturesList() {
        Intent departuresListActivity = new Intent(HomeActivity.this, TransitDeparturesListActivity.class);
        startActivityForResultSafely(this, departuresListActivity, 1979);
    }

    public void openTransitMaps() {
        Intent transitMapsActivity = new Intent(HomeActivity.this, TransitMapListActivity.class);
        startActivityForResultSafely(this, transitMapsActivity, 1002);
    }

    /**
     * Logs the name of the calling method (frame 1 of a fresh stack trace), so each ad callback
     * reports itself without a message of its own.
     */
    protected void logAdEvent() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();
        AppPrefs.logResponse("APPLOVIN", stackTrace[1].getMethodName());
    }

    /**
     * Back closes an open drawer first, then an open time picker, and only then leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerVisible(Gravity.START)){
            drawerLayout.closeDrawer(Gravity.START);
        } else if (timePickerShown) {
            timePicker.dismiss();
            timePickerShown = false;
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Order matters below: context comes before the repository, install times, request queue and
     * repository come before updateGtfsDataIfNeeded, and setContentView comes before any
     * findViewById. The handler and ad views are created before onResume and onPostResume use
     * them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launching intent with extras supplies a start point under "lat" and "lon"; missing
        // keys read as 0.0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            double lat = extras.getDouble("lat");
            double lng = extras.getDouble("lon");
            searchLocation = new Location("");
            searchLocation.setLatitude(lat);
            searchLocation.setLongitude(lng);
            initialLatLng = new LatLng(lat, lng);
            needsInitialFetch = true;
        }
        context = HomeActivity.this;
        cityName = "paris";
        // Must run before updateGtfsDataIfNeeded, which compares against lastUpdateTime.
        loadInstallTimes();
        zoomToBounds = true;
        requestQueue = Volley.newRequestQueue(HomeActivity.this);
        locationClient = LocationServices.getFusedLocationProviderClient(HomeActivity.this);
        initLocationCallback();
        stationRepository = new TransitDataRepository(context);
        addressCache = new HashMap<>();
        // Only checks staleness here; any download then happens asynchronously through Volley and
        // the download manager.
        updateGtfsDataIfNeeded();
        AppPrefs.fetchTokenIfMissing(this);
        // Time labels follow the device's 24-hour setting, for example "17:05" versus "05:05 PM".
        timeFormat = android.text.format.DateFormat.is24HourFormat(context) ? new SimpleDateFormat("HH:mm", Locale.getDefault()) : new SimpleDateFormat("hh:mm a", Locale.getDefault());
        String city = getString(R.string.city_id);
        onlineMode = AppPrefs.isOnlineMode(this);
        OfflineDbHelper dbHelper = new OfflineDbHelper(this, city);
        database = dbHelper.getReadableDatabase();
        try {
            // Updates the security provider through Play services when possible; failures are only
            // printed.
            ProviderInstaller.installIfNeeded(getApplicationContext());
        } catch (GooglePlayServicesRepairableException | GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }
        Amplitude.getInstance()
                .initialize(this, getString(R.string.amplitude_app_key))
                .enableForegroundTracking(this.getApplication());
        Amplitude.getInstance().trackSessionEvents(true);
        EventTracker.trackScreen(city);
        // Starts an asynchronous reachability check that sets internetAvailable.
        checkInternet();
        // The billing path is chosen once per creation. PurchaseManager registers its listener
        // now, and InAppBillingManager is created with the same purchase callback.
        useBilling = DeviceCheck.isBillingSupported(context);
        deviceId = BillingUtils.getSku(this);
        if (useBilling) {
            purchaseManager = new PurchaseManager(context, Collections.singletonList(deviceId), createPurchaseListener());
            purchaseManager.registerListener();
        } else {
            inAppBilling = new InAppBillingManager(this, deviceId, createPurchaseListener());
        }
        launchCount = AppPrefs.getSessionCount(context);
        // Balanced-power updates about every 60 s, no faster than every 30 s, and only after
        // moving at least 100 m.
        locationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                .setInterval(60 * 1000)
                .setSmallestDisplacement(100)    // 100 m
                .setFastestInterval(30 * 1000);
        String lat = getString(R.string.lat);
        String lng = getString(R.string.lng);
        defaultLocation = new Location("");
        defaultLocation.setLatitude(Double.parseDouble(lat));
        defaultLocation.setLongitude(Double.parseDouble(lng));
        // Without an intent location, the map centre starts at the city default so route planning
        // and the stations list have a point before the first camera idle.
        if (!needsInitialFetch) {
            centerLatLng = new LatLng(defaultLocation.getLatitude(), defaultLocation.getLongitude());
        }
        // These lists are replaced on each creation from comma-separated string resources;
        // alternateDates is passed to every offline schedule query.
        holidays = Arrays.asList(getString(R.string.holidays).split(","));
        alternateDates = Arrays.asList(getString(R.string.alternateDates).split(","));
        setContentView(R.layout.activity_maps);

        titleText = findViewById(R.id.drawerName);
        goProButton = findViewById(R.id.goProButton);
        goProButton.setOnClickListener(this::onGoProClicked);
        ImageView saveHome = findViewById(R.id.homeButton);
        offlineButton = findViewById(R.id.offlineButton);
        // Icon and title reflect the persisted online/offline preference read above.
        if (onlineMode) {
            offlineButton.setImageResource(R.drawable.online_icon);
            titleText.setText(getString(R.string.title_activity_departures_list));
        } else {
            offlineButton.setImageResource(R.drawable.offline_icon);
            titleText.setText(getString(R.string.title_activity_departures_list) + getString(R.string.offline));
        }
        offlineButton.setOnClickListener(this::toggleOfflineMode);
        saveHome.setOnClickListener(this::onHomeClicked);
        ImageView saveWork = findViewById(R.id.workButton);
        saveWork.setOnClickListener(this::onWorkClicked);
        ImageView downloadMapButton = findViewById(R.id.downloadMapButton);
        downloadMapButton.setOnClickListener(this::onDownloadMapClicked);
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Screen density in dpi, used to size marker icons.
        densityDpi = (dm.densityDpi);
        noResultsMessage = getString(R.string.no_results) + "\n" + getString(R.string.move_map_around);
        // Setup menu
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        drawerLayout = findViewById(R.id.drawerLayout);
        // R.string.ok and R.string.close serve as the accessibility descriptions for opening and
        // closing the drawer.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.ok, R.string.close) {
            /**
             * Called when a drawer has settled in a completely closed state.
             */
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                AppPrefs.logResponse(logTag, "onDrawerClosed: " + getTitle());
                invalidateOptionsMenu();
            }

            /**
             * Called when a drawer has settled in a completely open state.
             */
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // The drawer list is built lazily on first open. An empty menuItems marks that it
                // has not been built yet, and the entries depend on premiumPurchased at that
                // moment.
                if (menuItems.size() == 0) {
                    TextView versionText = findViewById(R.id.versionName);
                    versionName = "V 3.36-53";
                    versionText.setText(versionName);
                    menuItems = DrawerMenuItem.getCityMenus(premiumPurchased);
                    drawerPane = findViewById(R.id.drawerPane);
                    drawerList = findViewById(R.id.navList);
                    DrawerAdapter adapter = new DrawerAdapter(context, menuItems);
                    drawerList.setAdapter(adapter);
                    drawerList.setOnItemClickListener((parent, view, position, id) -> onMenuItemSelected(position));
                }
                invalidateOptionsMenu();
            }
        };
        drawerLayout.setDrawerListener(drawerToggle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        mapFragment = (SupportMapFragment) fragmentManager.findFragmentById(R.id.map);
        // The map fragment is added only if the layout lacks one; commitNow makes it available
        // before getMapAsync below.
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.mapFragmentContainer, mapFragment, "map");
            fragmentTransaction.commitNow();
            fragmentManager.executePendingTransactions();
        }
        locationText = findViewById(R.id.locationMarkertext);
        directionsButton = findViewById(R.id.centerMarkerGetDirection);
        messageText = findViewById(R.id.dataMessageText);
        directionsButton.setOnClickListener(this::onDirectionsClicked);
        LinearLayout timeSetupView = findViewById(R.id.timeSetupView);
        TextView departureTimeText = findViewById(R.id.departureTimeText);
        TextView departureDateText = findViewById(R.id.departureDateText);
        View dateTimeSeparator = findViewById(R.id.dateTimeSeparator);
        timeSetupView.setOnClickListener(view -> onTimeSetupClicked(departureTimeText, departureDateText, dateTimeSeparator, view));
        goButton = findViewById(R.id.goButton);
        goButton.setBackgroundResource(R.drawable.blue_button_background);
        goButton.setOnClickListener(this::onGoClicked);
        transitSearchButton = findViewById(R.id.transitSearchButton);
        transitSearchButton.setBackgroundResource(R.drawable.blue_button_background);
        // Without a network, the message offers a manual station search instead.
        if (!isNetworkConnected()) {
            messageText.setText(R.string.no_location_search_stations);
            transitSearchButton.setVisibility(View.VISIBLE);
        }
        transitSearchButton.setOnClickListener(this::onSearchClicked);
        progressBar = findViewById(R.id.progressBar);
        departuresList = findViewById(R.id.lvExp);
        // onMapReady fires later on the main thread; until then googleMap is null.
        mapFragment.getMapAsync(this);
        ImageView reloadButton = findViewById(R.id.reloadButton);// Reload stations
        reloadButton.setOnClickListener(this::onReloadClicked);
        // Missing or outdated Play services shows its own error dialog or finishes the activity,
        // and the toast follows in both cases. With Play services present, a disabled location
        // setting prompts the user.
        if (checkPlayServices()) {
            if (!AppPrefs.isLocationEnabled(context)) {
                showLocationDisabledDialog();
            }
        } else {
            //No Play services available
            Toast.makeText(context, "Google Play Services not available on this device", Toast.LENGTH_SHORT).show();
        }
        // Created here but first used by scheduleRefresh in onPostResume; a Handler without a
        // looper argument binds to the current (main) thread.
        refreshHandler = new Handler();
        initAdViews();
    }

    /**
     * Shared by both billing paths. Response codes 0 and 7 with a non-null list count as owning
     * premium and hide the ads; any other reply clears the flag. History replies mark premium only
     * when the local preference record exists, and are otherwise just logged.
     */
    public PurchaseCallback createPurchaseListener() {
        return new PurchaseCallback() {
            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<PurchaseRecord> purchases) {
                Log.d(logTag, "onPurchasesUpdated: " + responseCode);
                if ((responseCode == 0 || responseCode == 7) && purchases != null) {
                    Amplitude.getInstance().logEvent("IAP_Purchased");
                    onPurchased();
                    premiumPurchased = true;
                } else {
                    premiumPurchased = false;
                }
            }

            @Override
            public void onPurchaseHistoryResponse(List<PurchaseRecord> purchaseHistoryRecords) {
                if (hasPurchaseRecord()) {
                    onPurchased();
                }
                purchaseHistory = purchaseHistoryRecords;
                if (purchaseHistoryRecords != null) {
                    for (PurchaseRecord purchase : purchaseHistoryRecords) {
                        Log.d(logTag, "onPurchaseHistoryResponse: " + purchase.getSkuId());
                    }
                }
            }

            @Override
            public void onSkuQueryResponse(List<ProductInfo> skuDetails) {
                Log.d(logTag, "onSkuQueryResponse: " + skuDetails.toString());
            }
        };
    }

    /**
     * Hides the ad container and go-pro button; relies on adContainer and goProButton having been
     * bound in onCreate.
     */
    public void onPurchased() {
        premiumPurchased = true;
        adContainer.setVisibility(View.GONE);
        goProButton.setVisibility(View.GONE);
    }

    /**
     * Shows a buy dialog when product details are known, otherwise launches the purchase for the
     * SKU directly, on whichever billing path onCreate chose.
     */
    public void openPremiumPurchase() {
        Amplitude.getInstance().logEvent("IAP_Started");
        if (useBilling) {
            if (productInfo != null) {
                purchaseManager.showBuyDialog(this, productInfo);
            } else {
                purchaseManager.purchase(deviceId);
            }
        } else {
            if (productInfo != null) {
                inAppBilling.showBuyDialog(HomeActivity.this, productInfo);
            } else {
                inAppBilling.launchPurchase(HomeActivity.this, "inapp", deviceId);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home_menu, menu);
        return true;
    }

    /**
     * Closes the static repository and database, which all instances share.
     */
    @Override
    protected void onDestroy() {
        AppPrefs.logResponse(logTag, "OnDestroy");
        departureDate = null;
        lines = new ArrayList<>();
        if (stationRepository != null) {
            stationRepository.close();
        }
        if (database != null) {
            database.close();
        }
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        super.onDestroy();
    }

    //Load the google Maps
    @Override
    public void onMapReady(@NonNull GoogleMap googleMap) {
        // Keeps the map and routes camera-idle events to onCameraIdle, the trigger for every
        // location-driven fetch, and marker taps to onMarkerClicked.
        AppPrefs.logResponse(logTag, "OnMapReady");
        HomeActivity.googleMap = googleMap;
        googleMap.setOnCameraIdleListener(this::onCameraIdle);
        HomeActivity.googleMap.setOnMarkerClickListener(HomeActivity::onMarkerClicked);
    }

    /**
     * Runs after each pan, zoom or programmatic move. It updates centerLatLng and reverse-geocodes
     * the centre, then fetches unless the move is too small. With no earlier search, a latitude of
     * exactly 0 shows the no-results message; otherwise a centre within 100 m of searchLocation is
     * ignored. For example, dragging 80 m does nothing, while 150 m refreshes.
     */
    private void onCameraIdle() {
        centerLatLng = googleMap.getCameraPosition().target;
        AppPrefs.logResponse("mCenterLatLong", "" + centerLatLng);
        try {
            Location centerLocation = new Location("");// location where map is currently centered
            centerLocation.setLatitude(centerLatLng.latitude);
            centerLocation.setLongitude(centerLatLng.longitude);
            reverseGeocode(centerLatLng);
            if (isNetworkConnected()) {
                locationText.setText(R.string.getting_location_info);
            }
            AppPrefs.logResponse("onMapReady", "Evaluating location for data at " + centerLocation);
            if (searchLocation == null) {
                if (centerLocation.getLatitude() == 0) {
                    messageText.setText(noResultsMessage);
                    return;// Do not fetch data for 0,0 location.
                }
            } else if (searchLocation.distanceTo(centerLocation) <= 100) {
                AppPrefs.logResponse("OnMapReady", "Too close from last location: " + searchLocation.distanceTo(centerLocation));
                return;// Do not fetch data from same location.
            }
            searchLocation = centerLocation;
            AppPrefs.logResponse("onMapReady", "Fetching Station Data at " + centerLocation);
            // With an intent location, the first qualifying idle only moves the camera there; the
            // idle caused by that move then passes the distance check and fetches.
            if (needsInitialFetch) {
                moveCameraTo(initialLatLng);
                needsInitialFetch = false;
            } else {
                refreshDepartures(searchLocation);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Markers from showStations always carry their Line, and a missing tag throws. showDepartures
     * receives a copy rather than the cached Line object. Returning true consumes the tap, so the
     * map does not also run its default marker behaviour.
     */
    private static boolean onMarkerClicked(Marker marker) {
        EventTracker.trackEvent(-1, "MapMarkerClick");
        final Object object = marker.getTag();
        Objects.requireNonNull(object);
        final Line line = (Line) object;
        StationListAdapter.showDepartures(line.copy());
        return true;
    }


    /**
     * The drawer toggle handles the home button first. The search item opens the stations list,
     * and the route-planner item loads saved places and starts without a destination.
     */
    @Override
    @SuppressLint("NonConstantResourceId")
    public boolean onOptionsItemSelected(MenuItem item) {
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case R.id.searchButton:
                EventTracker.trackSearchOpen();
                openStationsList();
                break;
            case R.id.routePlannerButton:
                if (savedPlaces == null) {
                    savedPlaces = AppPrefs.loadSavedItems(context, gson);
                }
                openRoutePlanner(null);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Location updates stop while paused and are requested again in onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AppPrefs.logResponse(logTag, "OnPause");
        stopLocationUpdates();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        drawerToggle.syncState();
    }

    /**
     * The minute refresh starts here, after resume completes, and is cancelled in onStop.
     */
    @Override
    protected void onPostResume() {
        super.onPostResume();
        AppPrefs.logResponse(logTag, "onPostResume");
        scheduleRefresh();
    }

    /**
     * Each resume re-arms a single camera fit, asks for location updates and closes the drawer.
     * Unless the local purchase record is set, it also re-runs billing and ad setup through
     * onBillingReady.
     */
    @Override
    public void onResume() {
        super.onResume();
        zoomToBounds = true;
        requestLocationUpdates();
        AppPrefs.logResponse(logTag, "OnResume");
        drawerLayout.closeDrawers();
        if (!hasPurchaseRecord()) {
            onBillingReady();
        }
    }

    /**
     * Refreshes product details and sets up the ad SDKs, the go-pro button and a new interstitial.
     * The container appears only once 300 000 ms have passed since first install, so an install 3
     * minutes old keeps it hidden. The banner listener and load run only while firstLaunch is
     * true, that is, before any child activity has returned.
     */
    public void onBillingReady() {
        premiumPurchased = false;
        if (useBilling) {
            productInfo = purchaseManager.getProductInfo(deviceId);
        } else {
            productInfo = inAppBilling.getProductInfo(deviceId);
        }
        initAds();
        if (BillingUtils.hasPurchaseRecord(context, deviceId)) {
            goProButton.setVisibility(View.VISIBLE);
        }
        initInterstitial();
        // Show ads only once five minutes have passed since install
        if (firstInstallTime + (5 * 60 * 1000) < System.currentTimeMillis()) {
            adContainer.setVisibility(View.VISIBLE);
            if(firstLaunch) {
                setupAdListener();
                loadBanner();
            }
        } else {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Only the PurchaseManager path restores purchases on start.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (purchaseManager != null) {
            purchaseManager.restorePurchases();
        }
    }

    /**
     * Clearing permissionDialogShown lets the location dialogs appear again after the activity
     * returns; the refresh tick stays stopped until onPostResume.
     */
    @Override
    protected void onStop() {
        permissionDialogShown = false;
        AppPrefs.logResponse(logTag, "OnStop");
        removeRefreshCallbacks();
        super.onStop();
    }

    /**
     * Creates the MAX banner in code, full width and banner_height tall, and adds it to the
     * container. The AppLovin view from the layout gets this activity as all four of its
     * listeners.
     */
    void initAdViews() {
        adContainer = findViewById(R.id.adViewContainer);
        adFocusView = findViewById(R.id.anasolute_bannerFocusView);
        bannerAd = new MaxAdView(getString(R.string.applovin_banner_adId), this);
        bannerAd.setListener(this);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);
        bannerAd.setLayoutParams(new FrameLayout.LayoutParams(width, heightPx));
        bannerAd.setBackgroundColor(getResources().getColor(R.color.transparent));
        adContainer.addView(bannerAd);
        // Retrieve the ad view from the view hierarchy
        adView = findViewById(R.id.ad_view);

        // Set ad load listener
        adView.setAdLoadListener(this);

        // Set ad display listener
        adView.setAdDisplayListener(this);
        adView.setAdViewEventListener(this);
        adView.setAdClickListener(this);
    }

    private void onGoProClicked(View view) {
        openPremiumPurchase();
    }

    /**
     * AdController reports an "iap" action as a purchase start; a failed ad hides the focus view
     * and a loaded one shows it.
     */
    private void setupAdListener() {
        AdController adController = new AdController(this);
        adController.configure(true, true);
        adController.setListener(new AdEventListener() {
            @Override
            public void onAdAction(String action) {
                if (action.equals("iap")) {
                    startPurchase();
                }
            }

            @Override
            public void onAdCancelled() {

            }

            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailed(String reason) {
                adFocusView.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded() {
                adFocusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdOpened() {

            }
        });
    }

    // Requests an Amazon banner bid, then loads the MAX banner
    private void loadBanner() {
        loadBannerAd();
    }

    /**
     * Requests a 320×50 Amazon bid, then loads the MAX banner whether the bid succeeded or failed,
     * attaching the response or the error as a local extra.
     */
    private void loadBannerAd() {
        // Load Amazon banner
        DTBAdRequest loader = new DTBAdRequest();
        loader.setSizes(new DTBAdSize(320, 50, getString(R.string.amzn_banner_slot_uuid)));
        loader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Log.e("AdError", "Oops banner ad load has failed: " + adError.getMessage());
                bannerAd.setLocalExtraParameter("amazon_ad_error", adError);
                bannerAd.loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                bannerAd.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                bannerAd.loadAd();
            }
        });
    }

    /**
     * Shows nothing once a location dialog was dismissed since the last onStop. OK opens location
     * settings, and Close fetches an approximate location instead; the dialog is not cancelable,
     * so one of the two buttons must be used.
     */
    protected void showLocationDisabledDialog() {
        if (!permissionDialogShown) {
            Dialog locationDisabledDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.location_disabled_title))
                    .setContentText(getString(R.string.location_disabled_message))
                    .setConfirmText(getString(R.string.ok)).setConfirmClickListener(this::onLocationSettingsClicked)
                    .setCancelText(getString(R.string.close)).setCancelClickListener(this::onLocationDismissed);

            locationDisabledDialog.setCancelable(false);
            if (!((Activity) context).isFinishing()) {
                locationDisabledDialog.show();
            }
        }
    }

    /**
     * Same gating as the location dialog. OK opens the app's settings page, where permission can
     * be granted, and Close falls back to the approximate location.
     */
    protected void showPermissionDialog() {
        if (!permissionDialogShown) {
            Dialog permissionDialog = new SweetAlertDialog(this, SweetAlertDialog.WARNING_TYPE)
                    .setTitleText(getString(R.string.permission_required_title))
                    .setContentText(getString(R.string.permission_required_message))
                    .setConfirmText(getString(R.string.ok)).setConfirmClickListener(this::onPermissionSettingsClicked)
                    .setCancelText(getString(R.string.close)).setCancelClickListener(this::onPermissionDismissed);

            permissionDialog.setCancelable(false);
            if (!((Activity) context).isFinishing()) {
                permissionDialog.show();
            }
        }
    }

    /**
     * Not gated by any flag, so each offline action can show it again. OK opens wireless settings,
     * and Cancel offers a manual station search.
     */
    protected void showInternetDialog() {
        Dialog internetDialog = new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                .setTitleText(getString(R.string.internet_required_title))
                .setContentText(getString(R.string.internet_required_message))
                .setConfirmText(getString(R.string.ok)).setConfirmClickListener(this::onWirelessSettingsClicked)
                .setCancelText(getString(R.string.cancel)).setCancelClickListener(this::onNoInternetClosed);
        if (!((Activity) context).isFinishing()) {
            internetDialog.show();
        }
    }

    /**
     * Shows the geocoded address or, while none is known, the "getting location" text.
     */
    protected void updateLocationText() {
        try {
            if (address != null && !address.isEmpty()) {
                locationText.setText(address);
            } else {
                locationText.setText(R.string.getting_location_info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any returning child clears firstLaunch. Code 1979 with RESULT_OK carries the chosen station
     * in lat, lon and address: offline it loads local departures there directly, online it moves
     * the camera and the following idle fetches. Codes 1002 and 1405 show the route selection
     * dialog and may show an interstitial.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        firstLaunch = false;
        switch (requestCode) {
            case 1979: // stations or departures list
                AppPrefs.logResponse(logTag, "Returned from other activity.");
                if (resultCode == Activity.RESULT_OK) {
                    // Marking updates as requested makes the next onResume skip
                    // requestLocationUpdates, so GPS fixes do not pull the map away from the
                    // chosen station.
                    locationUpdatesRequested = true;
                    if (!isNetworkConnected()) { // Search from offline if no data connection
                        // Read Data From Intent
                        double lat = returnedIntent.getExtras().getDouble("lat");
                        double lon = returnedIntent.getExtras().getDouble("lon");
                        locationText.setText(returnedIntent.getExtras().getString("address"));
                        searchLocation = new Location("");
                        searchLocation.setLatitude(lat);
                        searchLocation.setLongitude(lon);
                        centerLatLng = new LatLng(lat, lon);
                        loadOfflineStations();
                    } else {
                        moveCameraTo(new LatLng(returnedIntent.getExtras().getDouble("lat"), returnedIntent.getExtras().getDouble("lon")));
                    }
                }
                break;
            case 1002:// Transit maps activity
            case 1405: //Route planner activity
                new RouteSelectionDialog.Builder(HomeActivity.this)
                        .setCornerRadius(4)
                        .setColumns(3)
                        .setAccentColor(R.color.green_dark)
                        .setOnRouteSelectedListener(
                                route -> onRouteSelected(route))
                        .build()
                        .show();
                maybeShowInterstitial();
                break;
        }
    }

    private void onRouteSelected(String routeName) {
        EventTracker.trackRouteSelected(context, routeName);
    }

    public void showAbout() {
        Amplitude.getInstance().logEvent("OnStartAboutDialog");
        showAboutDialog();
    }

    /**
     * The first address line is split at its first comma into two lines; for example, "A, B, C"
     * gives addressLine1 "A" and addressLine2 "B, C". The directions button appears only when the
     * user is more than 200 m from searchLocation. A null address leaves the previous text in
     * place.
     */
    @SuppressLint("StaticFieldLeak")
    protected void reverseGeocode(final LatLng latLng) {
        new ReverseGeocodeTask(context) {
            @Override
            protected void onPostExecute(Address returnAddress) {
                super.onPostExecute(returnAddress);
                if (returnAddress != null) {
                    String[] parts = returnAddress.getAddressLine(0).split(",", 2);
                    addressLine1 = parts[0];
                    if (parts.length > 1) {
                        addressLine2 = parts[1].trim();
                    } else {
                        addressLine2 = "";
                    }
                    address = addressLine1 + System.getProperty("line.separator") + addressLine2;
                    centerPlace = SavedPlace.create(addressLine1, addressLine2, "", latLng);
                    if ((userLocation != null) && (searchLocation != null) && (userLocation.distanceTo(searchLocation) > 200)) {
                        directionsButton.setVisibility(View.VISIBLE);
                    } else {
                        directionsButton.setVisibility(View.GONE);
                    }
                    updateLocationText();
                }
            }
        }.execute(latLng);
    }

    /**
     * Called from every onBillingReady, so both ad SDKs are configured again on each resume
     * without a purchase record.
     */
    private void initAds() {
        initAmazonAds();
        initAppLovin();
    }

    private void initAmazonAds() {
        AdRegistration.getInstance(getString(R.string.amzn_aps_app_id), HomeActivity.this);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.MAX));
        AdRegistration.setMRAIDSupportedVersions(new String[] {"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdRegistration.useGeoLocation(true);
        AdRegistration.enableLogging(true);
        AdRegistration.enableTesting(false);
    }

    private void initAppLovin() {
        AdSettings.setDataProcessingOptions(new String[] {});
        AppLovinSdk.getInstance(HomeActivity.this)
                .setMediationProvider("max");

        AppLovinSdk.initializeSdk(HomeActivity.this, this::onAppLovinInitialised);
    }

    private void onAppLovinInitialised(AppLovinSdkConfiguration configuration) {
        Log.d(logTag, "AppLovin SDK Initialised");
    }

    @Override
    public void onAdLoaded(MaxAd maxAd) {
        logAdEvent();
    }

    /**
     * A failed MAX load shows the focus view and asks the AppLovin view for another ad.
     */
    @Override
    public void onAdLoadFailed(String s, MaxError maxError) {
        adFocusView.setVisibility(View.VISIBLE);
        adView.loadNextAd();
        logAdEvent();
    }

    /**
     * The focus view is hidden while an ad is on screen and shown again on any load or display
     * failure.
     */
    @Override
    public void onAdDisplayed(MaxAd maxAd) {
        adFocusView.setVisibility(View.GONE);
        logAdEvent();
    }

    @Override
    public void adReceived(AppLovinAd ad) {
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        adFocusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAdExpanded(MaxAd maxAd) {
        logAdEvent();
    }

    @Override
    public void onAdCollapsed(MaxAd maxAd) {
        logAdEvent();
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        logAdEvent();
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        logAdEvent();
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        adFocusView.setVisibility(View.VISIBLE);
        adView.loadNextAd();
        logAdEvent();
    }

    @Override
    public void adDisplayed(AppLovinAd ad) {
        adFocusView.setVisibility(View.GONE);
    }

    @Override
    public void adHidden(AppLovinAd ad) {

    }

    @Override
    public void adClicked(AppLovinAd ad) {

    }

    @Override
    public void adOpenedFullscreen(AppLovinAd ad, AppLovinAdView adView) {

    }

    @Override
    public void adClosedFullscreen(AppLovinAd ad, AppLovinAdView adView) {

    }

    @Override
    public void adLeftApplication(AppLovinAd ad, AppLovinAdView adView) {

    }

    @Override
    public void adFailedToDisplay(AppLovinAd ad, AppLovinAdView adView, AppLovinAdViewDisplayErrorCode code) {
        adFocusView.setVisibility(View.VISIBLE);
    }


    public void onPurchaseButtonClicked(View view) {
        Log.d("BILLING_TEST", "Purchase button clicked.");
        openPremiumPurchase();
    }

    /**
     * Reachability probe with a 500 ms connect timeout. It returns true only for an HTTP 204 with
     * zero content length, so a server replying with any other status or a body counts as offline,
     * and any I/O error gives false. The result lands in internetAvailable on the main thread.
     */
    class InternetCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                URL url;
                try {
                    url = new URL(getString(R.string.internet_check_url));
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return false;
                }
                HttpURLConnection urlc;
                try {
                    urlc = (HttpURLConnection) url.openConnection();
                } catch (IOException e) {
                    e.printStackTrace();
                    return false;
                }
                urlc.setRequestProperty("User-Agent", "Android");
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(500);
                try {
                    urlc.connect();
                    return (urlc.getResponseCode() == HttpURLConnection.HTTP_NO_CONTENT && urlc.getContentLength() == 0);
                } finally {
                    urlc.disconnect();
                }
            } catch (IOException e) {
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean reachable) {
            internetAvailable = reachable;
        }
    }

    /**
     * Reports only that some network is connected, not that the internet is reachable;
     * InternetCheckTask covers that.
     */
    protected boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        return ((ni != null) && ni.isConnected());
    }

    private static void onPickerCancelled(SingleDateAndTimePicker picker) {

    }

    private static void onNoClick(View view) {

    }

    private View.OnClickListener getNoOpClickListener(Activity activity) {
        return v -> onNoClick(v);
    }

    /**
     * Null until onCreate runs; the pattern depends on the device's 24-hour setting.
     */
    public static SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    private void onLocationSettingsClicked(SweetAlertDialog dialog) {
        dialog.dismiss();
        openLocationSettings();
    }

    private void openLocationSettings() {
        Intent callGPSSettingIntent = new Intent(
                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        startActivitySafely(this, callGPSSettingIntent);
    }


    private void openExploreMore(String tag) {
        DeviceCheck.openMoreApps(this, "com.drarenor.transitworld.parisp", tag, null);
    }

    /**
     * Declining marks a dialog as shown, so neither location dialog returns until onStop, and uses
     * the network-estimated location instead.
     */
    private void onLocationDismissed(SweetAlertDialog dialog) {
        permissionDialogShown = true;
        fetchApproxLocation();
        dialog.dismiss();
    }

    private void onPermissionSettingsClicked(SweetAlertDialog dialog) {
        dialog.dismiss();
        AppPrefs.openAppSettings(context);
    }

    private void onPermissionDismissed(SweetAlertDialog dialog) {
        permissionDialogShown = true;
        fetchApproxLocation();
        dialog.dismiss();
    }

    private void onWirelessSettingsClicked(SweetAlertDialog dialog) {
        dialog.dismiss();
        startActivitySafely(this, new Intent(Settings.ACTION_WIRELESS_SETTINGS));
    }

    /**
     * If the message area is visible, suggests a manual station search and shows its button.
     */
    private void onNoInternetClosed(SweetAlertDialog dialog) {
        dialog.dismiss();
        if (messageText.getVisibility() == View.VISIBLE) {
            messageText.setText(R.string.no_location_search_stations);
            transitSearchButton.setVisibility(View.VISIBLE);
        }
    }

    private void onDirectionsClicked(View v) {
        openRoutePlanner(centerPlace);
    }

    /**
     * The picker is built on the first tap; timePickerShown prevents showing it again while it
     * counts as open.
     */
    private void onTimeSetupClicked(TextView departureTimeText, TextView departureDateText, View dateTimeSeparator, @SuppressWarnings("unused") View v) {

        if (timePicker == null) {
            showTimePicker(departureTimeText, departureDateText, dateTimeSeparator);
        }
        if (!timePickerShown) {
            timePickerShown = true;
            timePicker.show();
        }
    }

    /**
     * Uses five-minute steps and the current time as default; a chosen date goes to
     * setDepartureDate, which also refetches.
     */
    private void showTimePicker(TextView timeText, TextView dateText, View dateDivider) {
        Date defaultDate = new Date();
        timePicker = new TimePickerDialog.Builder(this)
                .setMainColor(ContextCompat.getColor(this, R.color.time_picker_main_color))
                .setOkText(getString(R.string.ok))
                .setNowText(getString(R.string.leave_now))
                .setDefaultDate(defaultDate)
                .setMinuteStep(5)
                .setOnCancelListener(HomeActivity::onPickerCancelled)
                .setTitle(getString(R.string.time_picker_leave))
                .setOnDateSelectedListener(date -> setDepartureDate(timeText, dateText, dateDivider, date));
    }

    /**
     * Recentres on the city default and hides the button; the camera idle that follows fetches
     * there.
     */
    private void onGoClicked(View view) {
        updateMapLocation(defaultLocation);
        goButton.setVisibility(View.GONE);
    }

    /**
     * Needs the map. With either fine or coarse permission, the my-location layer is turned on
     * before recentring.
     */
    private void updateMapLocation(Location loc) {
        AppPrefs.logResponse(logTag, "Reaching map" + googleMap);
        if (googleMap == null) {
            Toast.makeText(getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
        } else {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                googleMap.setMyLocationEnabled(true);
            }
            showLocationOnMap(loc);
        }
    }

    private void onSearchClicked(View view) {
        openStationsList();
    }

    //This method allow you set the GoogleMap View
    private void showLocationOnMap(Location location) {
        // Enables scroll and zoom gestures and turns off tilt, rotate, compass and zoom controls,
        // then recentres and reverse-geocodes the new point.
        LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(latLng)
                .zoom(zoomLevel)
                .tilt(0)
                .build();
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        uiSettings = googleMap.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(true);
        uiSettings.setScrollGesturesEnabled(true);
        uiSettings.setZoomGesturesEnabled(true);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setRotateGesturesEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setZoomControlsEnabled(false);

        // Finds the built-in my-location button by view tag and moves it to the bottom-left, above
        // the watermark. The bottom margin is the watermark's height plus its left offset; for
        // example, left 16 px and height 40 px give a 16 px left and 56 px bottom margin. If
        // either tag is absent, nothing moves.
        View mapView = mapFragment.getView();
        if (mapView != null &&
                mapView.findViewWithTag("GoogleMapMyLocationButton") != null &&
                mapView.findViewWithTag("GoogleWatermark") != null) {

            // Move the my-location button to the bottom left, above the watermark
            View locationButton = mapView.findViewWithTag("GoogleMapMyLocationButton");
            View watermark = mapView.findViewWithTag("GoogleWatermark");
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) locationButton.getLayoutParams();
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_END, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            int bottomMargin = watermark.getHeight() + watermark.getLeft();
            layoutParams.setMargins(watermark.getLeft(), 0, 0, bottomMargin);
        }

        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        reverseGeocode(latLng);
    }

    /**
     * Hides the keyboard, scrolls the field to its start, and replaces selectedPlace with the
     * picked suggestion; a null item keeps the previous choice.
     */
    private void onAddressSelected(AutoCompleteTextView homeView, PlaceAutocompleteAdapter adapter, AdapterView<?> parent, View view, int position, long id) {
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        homeView.setSelection(0);
        PlaceSuggestion item = adapter.getItem(position);
        if (item != null) {
            selectedPlace = SavedPlace.create(
                    item.getName(),
                    item.getAddress(),
                    null,
                    item.getLatLng());
        }
    }

    private static void clearAddress(AutoCompleteTextView homeView, View view) {
        homeView.setText("");
        selectedPlace = null;
    }

    private static void dismissDialog(Dialog dialog, View view) {
        dialog.cancel();
    }

    private void onReloadClicked(View view) {
        refreshDepartures(searchLocation);
    }

    /**
     * Drops in-flight requests tagged with this activity so a late reply cannot overwrite newer
     * results. It goes online only with a location, a passed probe, a connected network and online
     * mode; every other case uses the local database.
     */
    private void refreshDepartures(Location location) {
        requestQueue.cancelAll(this);
        if (location != null && internetAvailable && isNetworkConnected() && onlineMode) {
            progressBar.setVisibility(View.VISIBLE);
            if (messageText.getVisibility() == View.VISIBLE) {
                messageText.setText(R.string.slideup_searching_departures_nearby);
            }
            fetchNearbyStations(location);
        } else {
            loadOfflineStations();
        }
    }

    /**
     * Saved places load on first use. A stored home opens the route planner to it; otherwise the
     * set-home dialog opens.
     */
    private void onHomeClicked(View v) {
        if (savedPlaces == null) {
            savedPlaces = AppPrefs.loadSavedItems(context, gson);
        }
        SavedPlace place = AppPrefs.getHomePlace(savedPlaces);
        if (place != null) {
            openRoutePlanner(place);
        } else {
            showSetPlaceDialog(PlaceType.HOME);
        }
    }

    private void onWorkClicked(View v) {
        if (savedPlaces == null) {
            savedPlaces = AppPrefs.loadSavedItems(context, gson);
        }
        SavedPlace place = AppPrefs.getWorkPlace(savedPlaces);
        if (place != null) {
            openRoutePlanner(place);
        } else {
            showSetPlaceDialog(PlaceType.WORK);
        }
    }

    private void onDownloadMapClicked(View v) {
        EventTracker.trackMapsOpen("Button");
        openTransitMaps();
    }

    /**
     * Dispatches by enum identity on the tapped entry, and the drawer closes after any choice.
     */
    private void onMenuItemSelected(int position) {
        DrawerMenuItem menuItem = menuItems.get(position);
        drawerList.setItemChecked(position, true);
        if (menuItem == DrawerMenuItem.MENU_ABOUT) {
            showAbout();
        } else if (menuItem == DrawerMenuItem.MENU_STATIONS) {
            openStationsList();
        } else if (menuItem == DrawerMenuItem.MENU_GO_PREMIUM) {
            openPremiumPurchase();
        } else if (menuItem == DrawerMenuItem.MENU_TARIFF) {
            openTariffList();
        } else if (menuItem == DrawerMenuItem.MENU_DEPARTURES) {
            openDeparturesList();
        } else if (menuItem == DrawerMenuItem.MENU_CLEAR_HISTORY) {
            AppPrefs.clearHistory(context);
        } else if (menuItem == DrawerMenuItem.MENU_TRANSIT_MAPS) {
            EventTracker.trackMapsOpen("Menu");
            openTransitMaps();
        } else if (menuItem == DrawerMenuItem.MENU_FEEDBACK) {
            AppPrefs.showFeedbackDialog(context);
        } else if (menuItem == DrawerMenuItem.MENU_PRIVACY) {

        } else if (menuItem == DrawerMenuItem.MENU_RATE_US) {
            rateApp();
        } else if (menuItem == DrawerMenuItem.MENU_EXPLORE_MORE) {
            openExploreMore("TransitApps");
        } else if (menuItem == DrawerMenuItem.MENU_BREAK) {
            showWordGamePromo();
        }
        drawerLayout.closeDrawer(drawerPane);
    }

    public void openWordGame(View view) {
        AppPromoDialog.openStore(this, "com.navwonders.wordlet");
    }

    /**
     * Returns true only when Play services is usable. A resolvable problem shows the library's
     * dialog with request code 9000, and any other problem finishes the activity.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result,
                        9000).show();
            } else {
                AppPrefs.logResponse(logTag, "Not able to get play services. Finishing activity.");
                finish();
            }
            return false;
        }
        return true;
    }

    /**
     * Each fix becomes userLocation and recentres the map; through the camera idle, that triggers
     * a fetch when the centre moved more than 100 m.
     */
    private void initLocationCallback() {
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult locationResult) {
                super.onLocationResult(locationResult);
                userLocation = locationResult.getLastLocation();
                updateMapLocation(userLocation);
                AppPrefs.logResponse(logTag, "LocationCallback: " + locationResult.toString());
            }
        };
    }

    /**
     * Flips and persists online mode, updates the icon and title, and refetches so the list
     * reflects the new source at once.
     */
    private void toggleOfflineMode(View v) {
        if (onlineMode) {
            Amplitude.getInstance().logEvent("OnGoingOfflineMode");
            onlineMode = false;
            AppPrefs.setOnlineMode(context, false);
            offlineButton.setImageResource(R.drawable.offline_icon);
            titleText.setText(getString(R.string.title_activity_departures_list) + getString(R.string.offline));
        } else {
            Amplitude.getInstance().logEvent("OnGoingOnlineMode");
            onlineMode = true;
            AppPrefs.setOnlineMode(context, true);
            offlineButton.setImageResource(R.drawable.online_icon);
            titleText.setText(getString(R.string.title_activity_departures_list));
        }
        refreshDepartures(searchLocation);
    }

    /**
     * With no network the flag is cleared immediately; otherwise it keeps its previous value until
     * the probe finishes.
     */
    private void checkInternet() {
        if (isNetworkConnected()) {
            InternetCheckTask task = new InternetCheckTask();
            task.execute();
        } else {
            internetAvailable = false;
        }
    }

    /**
     * Requests new offline data when the last download predates the app's last update or is older
     * than 604 800 000 ms (seven days), so a download 8 days old triggers one. Exceptions, such as
     * from reading the data version, are only logged.
     */
    private void updateGtfsDataIfNeeded() {
        try {
            if ((AppPrefs.getLastDbUpdateTime(this) < lastUpdateTime) || (AppPrefs.getLastDbUpdateTime(this) + (7 * 24 * 60 * 60 * 1000)) < System.currentTimeMillis()) {
                requestGtfsDownload(context, requestQueue, stationRepository.getDataVersion());
            }
        } catch (Exception e) {
            AppPrefs.logResponse("DownloaderJson", "Failed to update data due to some issue. " + e.getLocalizedMessage());
        }
    }

    /**
     * A null intent is ignored; otherwise the result comes back to onActivityResult with the given
     * code.
     */
    public static void startActivityForResultSafely(ComponentActivity activity, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/activity/ComponentActivity;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Ignores a null intent; a missing target activity still throws, which rateApp relies on.
     */
    public static void startActivitySafely(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Runs the offline schedule query off the main thread and shows the result on the main thread.
     * It assumes searchLocation is non-null, which loadOfflineStations checks.
     */
    private class LoadStationsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            showStations(lines);
            // After an offline load, the next tick tries online again, and the connectivity probe
            // is run again now.
            useCurrentLocation = true;
            checkInternet();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The query uses departureDate, or now, converted by TimeUtils.toServiceTime, together
            // with the alternate-date list.
            if (departureDate == null) {
                lines = ScheduleUtils.findNearbyStopTimes(stationRepository, (float) searchLocation.getLatitude(), (float) searchLocation.getLongitude(), TimeUtils.toServiceTime(new Date()), alternateDates);
            } else {
                lines = ScheduleUtils.findNearbyStopTimes(stationRepository, (float) searchLocation.getLatitude(), (float) searchLocation.getLongitude(), TimeUtils.toServiceTime(departureDate), alternateDates);
            }
            return null;
        }
    }
}
