/*
 * Screen that lets a user pick a start and a destination, choose a leave or arrive time, and fetch
 * transit routes from a directions URL with Volley. It shows either the saved places list or the
 * route results in the same space. onCreate reads the two places from the intent extras into
 * static fields, wires up the inputs, the saved-item list, the autocomplete adapter and the time
 * picker, and starts fetchRoutes when a destination came with the intent. fetchRoutes is the one
 * path to the network: it checks both places, builds the URL from selectedDate and timeMode, fills
 * the route list and may add a saved item to the list held by HomeActivity. onResume either hides
 * the ad container after a purchase check or sets up banner and interstitial ads, whose callbacks
 * switch bannerFocusView; initAdViews in onCreate must run before that.
 */
package com.drarenor.transitworld.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.amazon.device.ads.AdError;
import com.amazon.device.ads.DTBAdCallback;
import com.amazon.device.ads.DTBAdRequest;
import com.amazon.device.ads.DTBAdResponse;
import com.amazon.device.ads.DTBAdSize;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.safedk.android.utils.Logger;
import com.drarenor.transitworld.parisp.R;

import billing.BillingUtils;

import callbacks.InterstitialListener;

import datetimepicker.DateTimePickerDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;

import fr.castorflex.android.smoothprogressbar.SmoothProgressBar;

import interstitial.InterstitialHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import departures.RouteResultListener;

import org.json.JSONObject;

import route.LatLngAdapter;
import route.RouteItem;
import route.RouteListAdapter;
import route.RouteResponse;

import saved.places.PlaceType;
import saved.places.RoutePlaces;
import saved.places.SavedItem;
import saved.places.SavedPlace;
import saved.places.SavedPlacesAdapter;

import places.PlaceSuggestion;

public class RoutePlannerActivity extends AppCompatActivity implements MaxAdViewAdListener, MaxAdListener, AppLovinAdLoadListener, AppLovinAdDisplayListener, AppLovinAdViewEventListener, AppLovinAdClickListener {

    /**
     * Static so that the static refreshLocationFields can write to these inputs; both are assigned
     * in onCreate.
     */
    private static AutoCompleteTextView startLocationInput;
    private static AutoCompleteTextView destinationInput;
    private LatLng startLatLng;
    private LatLng destinationLatLng;
    /**
     * The current start and destination, set from the intent, the saved list, autocomplete or the
     * picker buttons; fetchRoutes reads them to build the URL and name the routes. Null means
     * unset.
     */
    private static SavedPlace startPlace;
    private static SavedPlace destinationPlace;
    /**
     * Set to this activity in onCreate; refreshLocationFields and the listeners use it for strings
     * and system services.
     */
    private static Context appContext;
    /**
     * Chosen in onCreate from the device's 12 or 24-hour setting and handed out through
     * getTimeFormat.
     */
    private static SimpleDateFormat timeFormat;
    private ListView savedObjectList;
    private ExpandableListView routeResultsList;
    /**
     * Backing list passed to RouteListAdapter when it is created; later results reach the adapter
     * through updateRoutes.
     */
    private List<RouteItem> routes;
    private SmoothProgressBar progressBar;
    private View progressBarBackground;
    /**
     * Time picked in the dialog, or null for leaving now; fetchRoutes uses the current time when
     * this is null or already past.
     */
    private Date selectedDate;
    private int timeMode = 0;       // 0 = departure time, 1 = arrival time
    DateTimePickerDialog.Builder timePicker;
    /**
     * Stops the picker from being displayed twice and lets a back press close it instead of
     * leaving.
     */
    private boolean timePickerOpen = false;
    private MaxAdView bannerAdView;
    /**
     * Created in onCreate and stopped in onDestroy; the route requests and the autocomplete
     * adapter share it.
     */
    private RequestQueue requestQueue;
    private AppLovinAdView appLovinAdView;
    /**
     * bannerFocusView is switched by the ad callbacks: shown after an interstitial load or a
     * banner failure, hidden once a banner is displayed.
     */
    RelativeLayout adViewContainer;
    LinearLayout bannerFocusView;

    /**
     * Builds an interstitial helper and listens for its load outcome. Only a successful load or a
     * failed load changes the UI, by showing or hiding bannerFocusView, so initAdViews must have
     * set that field before this runs.
     */
    private void initInterstitialAd() {
        InterstitialHelper interstitialHelper = new InterstitialHelper(this, "ExampleStudio");
        interstitialHelper.configure(true, false);
        interstitialHelper.setAdListener(new InterstitialListener() {
            @Override
            public void onAdLoaded() {
                bannerFocusView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdFailedToLoad(String message) {
                bannerFocusView.setVisibility(View.GONE);
            }

            @Override
            public void onAdFailedToShow(String message) {
            }

            @Override
            public void onAdShown() {
            }

            @Override
            public void onAdClicked() {
            }
        });
    }

    /**
     * Requests a 320x50 bid for the slot id held in resources, then loads the MAX banner in both
     * outcomes, passing the response or the error as a local extra parameter. The banner therefore
     * loads even when the bid fails. bannerAdView must be the banner that addBannerAdView just
     * created, which setupAds ensures by calling that first.
     */
    private void loadAmazonBannerAd() {
        DTBAdRequest adLoader = new DTBAdRequest();
        adLoader.setSizes(new DTBAdSize(320, 50, getString(R.string.amzn_banner_slot_uuid)));
        adLoader.loadAd(new DTBAdCallback() {
            @Override
            public void onFailure(AdError adError) {
                Log.e("AdError", "Oops banner ad load has failed: " + adError.getMessage());
                bannerAdView.setLocalExtraParameter("amazon_ad_error", adError);
                bannerAdView.loadAd();
            }

            @Override
            public void onSuccess(DTBAdResponse dtbAdResponse) {
                bannerAdView.setLocalExtraParameter("amazon_ad_response", dtbAdResponse);
                bannerAdView.loadAd();

            }
        });
    }

    /**
     * Starts one route search and replaces any that is still pending. Nothing happens unless both
     * startPlace and destinationPlace pass SavedPlace.isValid. routeId ends up in the saved route
     * entry; callers pass an empty string except when a saved route is reopened. The response
     * arrives on the Volley listener, which hands it to routeResultListener for parsing and
     * display.
     */
    private void fetchRoutes(final RequestQueue requestQueue, final Context context, final RouteListAdapter routeListAdapter, final SavedPlacesAdapter savedPlacesAdapter, String routeId) {
        // Tracking errors are swallowed so that they cannot stop the search.
        try {
            EventTracker.trackRouteSearch();
        } catch (Exception e) {
        }
        // Every route request is tagged with this same context, so this drops a search still in
        // flight before the new one is queued.
        requestQueue.cancelAll(context);
        if (SavedPlace.isValid(startPlace) && SavedPlace.isValid(destinationPlace)) {
            Date queryDate;
            // A pick in the past falls back to now: a time chosen 20 minutes ago is sent as the
            // current time.
            if (selectedDate == null || selectedDate.compareTo(new Date()) < 0) {
                queryDate = new Date();
            } else {
                queryDate = selectedDate;
            }

            // Chooses what the search adds to the saved list. When one side carries the "your
            // location" label and the other is a plain place, the other place is saved, unless it
            // is HOME or WORK. Nothing is saved when both sides use the label. Two ordinary places
            // are saved together as a route with routeId. For example, your location to a museum
            // saves only the museum.
            final SavedItem item;
            if (startPlace != null && startPlace.getName().equals(context.getString(R.string.your_location)) &&
                    destinationPlace != null && !destinationPlace.getName().equals(context.getString(R.string.your_location))) {
                if (destinationPlace.getSavedPlaceType() == PlaceType.HOME || destinationPlace.getSavedPlaceType() == PlaceType.WORK) {
                    item = null;
                } else {
                    item = SavedItem.fromPlace(destinationPlace);
                }
            } else if (destinationPlace != null && destinationPlace.getName().equals(context.getString(R.string.your_location)) &&
                    startPlace != null && !startPlace.getName().equals(context.getString(R.string.your_location))) {
                if (startPlace.getSavedPlaceType() == PlaceType.HOME || startPlace.getSavedPlaceType() == PlaceType.WORK) {
                    item = null;
                } else {
                    item = SavedItem.fromPlace(startPlace);
                }
            } else if (startPlace != null && startPlace.getName().equals(context.getString(R.string.your_location)) ||
                    destinationPlace != null && destinationPlace.getName().equals(context.getString(R.string.your_location))) {
                item = null;
            } else {
                item = SavedItem.fromRoute(RoutePlaces.of(startPlace, destinationPlace, routeId));
            }
            // The bar is shown and its background strip hidden until a response or an error swaps
            // them back.
            progressBar.setVisibility(View.VISIBLE);
            progressBarBackground.setVisibility(View.GONE);

            RouteResultListener routeResultListener = new RouteResultListener() {
                @Override
                public void onRoutesReceived(JSONObject routesResponse) {
                    // LatLngAdapter is registered so that LatLng values in the JSON are read
                    // through it rather than through Gson's default field mapping.
                    GsonBuilder builder = new GsonBuilder();
                    builder.registerTypeAdapter(LatLng.class, new LatLngAdapter());
                    RouteResponse response = builder.create().fromJson(routesResponse.toString(), RouteResponse.class);
                    List<RouteItem> receivedRoutes = response.getRoutes();
                    if (receivedRoutes != null && receivedRoutes.size() > 0) {
                        // Route names come from the chosen places, not from the response, so every
                        // route shows the labels the user picked.
                        for (int i = 0; i < receivedRoutes.size(); ++i) {
                            if (SavedPlace.isValid(startPlace)) {
                                receivedRoutes.get(i).setStartName(startPlace.getName());
                            }
                            if (SavedPlace.isValid(destinationPlace)) {
                                receivedRoutes.get(i).setDestinationName(destinationPlace.getName());
                            }
                        }

                        // savedPlaces lives as a static in HomeActivity and may not be loaded yet,
                        // so it is loaded from prefs on demand; the item is appended and the whole
                        // list is written back. Any exception is swallowed so the routes still
                        // appear.
                        if (item != null) {
                            try {
                                if (HomeActivity.savedPlaces == null) {
                                    Gson gson = new Gson();
                                    HomeActivity.savedPlaces = AppPrefs.loadSavedItems(context, gson);
                                }
                                HomeActivity.savedPlaces.addItem(item);
                                AppPrefs.saveSavedItems(context, HomeActivity.savedPlaces);
                            } catch (Exception ignore) {
                            }
                        }
                        // The saved list is refreshed for the new entry, then the results list
                        // replaces it before the routes are handed over.
                        savedPlacesAdapter.refresh();
                        setResultsVisibility(View.GONE, View.VISIBLE);
                        routeListAdapter.updateRoutes(receivedRoutes);

                    } else {
                        // A null or empty route list shows a warning dialog and leaves both lists
                        // as they were.
                        new SweetAlertDialog(context, SweetAlertDialog.WARNING_TYPE)
                                .setTitleText(context.getString(R.string.no_transit_routes_found))
                                .setContentText(context.getString(R.string.no_search_results))
                                .setConfirmText(context.getString(R.string.ok))
                                .setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
                                    @Override
                                    public void onClick(SweetAlertDialog dialog) {
                                        dialog.dismissWithAnimation();
                                    }
                                })
                                .show();

                    }
                    // Runs after both branches above and restores the idle progress state.
                    progressBar.setVisibility(View.GONE);
                    progressBarBackground.setVisibility(View.VISIBLE);
                }

                @Override
                public void onRoutesError(VolleyError error) {
                    AppPrefs.logResponse("CalculateRoute", "Volley Error: " + error);
                    progressBar.setVisibility(View.GONE);
                    progressBarBackground.setVisibility(View.VISIBLE);
                }
            };

            String query;
            // Copied into a local before the URL is built; 0 marks the date as a departure time
            // and 1 as an arrival time.
            int timeMode = this.timeMode;
            query = AppPrefs.buildDirectionsUrl(context.getString(R.string.aws_routes_url), startPlace.getGeoCoordinate(),
                    destinationPlace.getGeoCoordinate(), queryDate, timeMode);

            AppPrefs.logResponse("DirectionUrl: ", query);
            // A GET with no body; the response listener logs the raw JSON, then parses it through
            // routeResultListener.
            Request<JSONObject> routeRequest = new JsonObjectRequest(Request.Method.GET, query, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    AppPrefs.logResponse("RouteJson", response.toString());
                    routeResultListener.onRoutesReceived(response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Resets the progress bar through the shared listener, then logs the error and
                    // shows a short network toast.
                    routeResultListener.onRoutesError(error);
                    AppPrefs.logResponse("getPTRoutes", "Failed to get result from server: " + error);
                    Toast.makeText(context, context.getString(R.string.slow_or_no_network), Toast.LENGTH_SHORT).show();
                }
            });
            // Set up Retry Policy: 8 s timeout, no retries
            RetryPolicy mRetryPolicy = new DefaultRetryPolicy(
                    8000,
                    0,
                    0.0F);
            routeRequest.setRetryPolicy(mRetryPolicy);
            // Tagged with the context, so the next search's cancelAll drops it while in flight.
            routeRequest.setTag(context);
            // Add the request to the RequestQueue.
            requestQueue.add(routeRequest);
        }
    }

    /**
     * Writes the full labels of the current places into both inputs and closes their dropdowns. A
     * null place, or one named with the "your location" label, is skipped so that field's text
     * stays as it is. Because it is static it relies on onCreate having set appContext and both
     * inputs.
     */
    public static void refreshLocationFields() {
        if (startPlace != null && !startPlace.getName().equals(appContext.getString(R.string.your_location))) {
            startLocationInput.setText(startPlace.getFullLabel(appContext));
            startLocationInput.dismissDropDown();
        }
        if (destinationPlace != null && !destinationPlace.getName().equals(appContext.getString(R.string.your_location))) {
            destinationInput.setText(destinationPlace.getFullLabel(appContext));
            destinationInput.dismissDropDown();
        }
    }

    /**
     * The saved list and the results list share screen space; callers pass opposite values,
     * VISIBLE and GONE, so only one shows.
     */
    private void setResultsVisibility(int savedListVisibility, int routeResultsVisibility) {
        savedObjectList.setVisibility(savedListVisibility);
        routeResultsList.setVisibility(routeResultsVisibility);
    }

    /**
     * Finds the ad views and creates a first MAX banner. addBannerAdView later removes and
     * destroys this banner, so it has to exist before onResume calls setupAds. The activity itself
     * listens to both kinds of banner.
     */
    void initAdViews() {
        adViewContainer = findViewById(R.id.adViewContainer);
        bannerFocusView = findViewById(R.id.anasolute_bannerFocusView);
        bannerAdView = new MaxAdView(getString(R.string.applovin_banner_adId), this);
        bannerAdView.setListener(this);
        appLovinAdView = findViewById(R.id.ad_view);
        appLovinAdView.setAdLoadListener(this);
        appLovinAdView.setAdDisplayListener(this);
        appLovinAdView.setAdViewEventListener(this);
        appLovinAdView.setAdClickListener(this);
    }

    /**
     * Frame 0 of a new Throwable's stack is this method, so frame 1 is its caller: when called
     * from onAdLoaded it logs "onAdLoaded".
     */
    protected void logAdEvent() {
        final String name = new Throwable().getStackTrace()[1].getMethodName();
        AppPrefs.logResponse("APPLOVIN", name);
    }

    /**
     * Runs from onResume whenever no purchase is found, so it repeats on every resume. It shows
     * the container, builds a new interstitial helper, replaces the banner and requests a bid,
     * which then loads that banner.
     */
    public void setupAds() {
        adViewContainer.setVisibility(View.VISIBLE);
        initInterstitialAd();
        addBannerAdView();
        loadAmazonBannerAd();
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        logAdEvent();
    }

    /**
     * On a display failure the AppLovinAdView is asked for its next ad and bannerFocusView is
     * shown.
     */
    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        appLovinAdView.loadNextAd();
        bannerFocusView.setVisibility(View.VISIBLE);
        logAdEvent();
    }

    /**
     * A displayed banner hides bannerFocusView; the other MAX callbacks below only log their own
     * name, except the load failure, which does the same as a display failure.
     */
    @Override
    public void onAdDisplayed(MaxAd ad) {
        bannerFocusView.setVisibility(View.GONE);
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
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        appLovinAdView.loadNextAd();
        bannerFocusView.setVisibility(View.VISIBLE);
        logAdEvent();
    }

    @Override
    public void onAdExpanded(MaxAd ad) {
        logAdEvent();
    }

    @Override
    public void onAdCollapsed(MaxAd ad) {
        logAdEvent();
    }

    /**
     * An open time picker is closed first. Otherwise, when this is the only activity in its task,
     * HomeActivity is started and this one finished, so back leads home rather than out of the
     * app. In every other case the default back behavior runs.
     */
    @Override
    public void onBackPressed() {
        if (timePickerOpen) {
            timePicker.dismiss();
            timePickerOpen = false;
        } else if (isTaskRoot()) {
            startActivityLogged(this, new Intent(this, HomeActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Reads the places from the intent extras, builds the UI and its listeners, and starts a
     * search when a destination is present. The coordinates arrive as strings and are parsed here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this;
        Bundle bundle = getIntent().getExtras();
        // The start and destination extras use the same key pattern, except the destination
        // address key, which is "destinationAddress".
        String startPlaceName = bundle.getString("startPlaceName");
        String startPlaceAddress = bundle.getString("startPlaceAddress");
        String startPlaceLat = bundle.getString("startPlaceLat");
        String startPlaceLng = bundle.getString("startPlaceLng");
        String startPlaceId = bundle.getString("startPlaceId");

        String destinationPlaceName = bundle.getString("destinationPlaceName");
        String destinationPlaceAddress = bundle.getString("destinationAddress");
        String destinationPlaceLat = bundle.getString("destinationPlaceLat");
        String destinationPlaceLng = bundle.getString("destinationPlaceLng");
        String destinationPlaceId = bundle.getString("destinationPlaceId");

        // Decides below whether the picker buttons keep their layout image or switch to the map
        // marker.
        Boolean isMyLocationAvailable = bundle.getBoolean("isMyLocationAvailable");

        // Initialize the RequestQueue; it is stopped in onDestroy.
        requestQueue = Volley.newRequestQueue(this);
        // timeFormat follows the device setting: 14:05 shows as "14:05" in 24-hour mode and as
        // "02:05 PM" otherwise.
        boolean is24Hrs = android.text.format.DateFormat.is24HourFormat(appContext);
        if (is24Hrs) {
            RoutePlannerActivity.timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            RoutePlannerActivity.timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }

        AppPrefs.logResponse("RoutePlanner My Location:", startPlaceLat + ", " + startPlaceLng);
        // A start place is first built from the parsed coordinates with an empty id. If an id is
        // also given, it is built again with that id and the same coordinates, replacing the
        // first. If parsing throws, startLatLng becomes null and the id branch then creates the
        // place with null coordinates. An empty or null name clears startPlace.
        if (startPlaceName != null && !startPlaceName.isEmpty()) {
            if (!startPlaceLat.isEmpty() && !startPlaceLng.isEmpty()) {
                try {
                    Double lat = Double.parseDouble(startPlaceLat);
                    Double lng = Double.parseDouble(startPlaceLng);
                    startLatLng = new LatLng(lat, lng);
                    startPlace = SavedPlace.create(startPlaceName, startPlaceAddress, "", startLatLng);
                } catch (Exception ignore) {
                    startLatLng = null;
                }
            }
            if (startPlaceId != null && !startPlaceId.isEmpty()) {
                startPlace = SavedPlace.create(startPlaceName, startPlaceAddress, startPlaceId, startLatLng);
            }
        } else {
            startPlace = null;
        }

        // Builds the destination with the same rules as the start above: coordinates first, then a
        // rebuild with the id when one is given.
        if (destinationPlaceName != null && !destinationPlaceName.isEmpty()) {
            if (!destinationPlaceLat.isEmpty() && !destinationPlaceLng.isEmpty()) {
                try {
                    Double lat = Double.parseDouble(destinationPlaceLat);
                    Double lng = Double.parseDouble(destinationPlaceLng);
                    destinationLatLng = new LatLng(lat, lng);
                    destinationPlace = SavedPlace.create(destinationPlaceName, destinationPlaceAddress, "", destinationLatLng);
                } catch (Exception ignore) {
                    destinationLatLng = null;
                }
            }
            if (destinationPlaceId != null && !destinationPlaceId.isEmpty()) {
                destinationPlace = SavedPlace.create(destinationPlaceName, destinationPlaceAddress, destinationPlaceId, destinationLatLng);
            }
        } else {
            destinationPlace = null;
        }


        // Captured before any listener can change startPlace; both picker buttons use it to put
        // this place back into a field.
        final SavedPlace initialStartPlace = startPlace;
        setContentView(R.layout.activity_route_planner);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        selectedDate = null;
        routes = new ArrayList<>();
        // Center that biases autocomplete: the start's coordinate, else the destination's, else
        // the default lat and lng from resources.
        LatLng viewPort;
        if (startPlace == null) {
            startLatLng = null;
            if (destinationPlace == null) {
                destinationLatLng = null;
                viewPort = new LatLng(Double.parseDouble(getString(R.string.lat)), Double.parseDouble(getString(R.string.lng)));
            } else {
                viewPort = destinationPlace.getGeoCoordinate();
            }
        } else {
            viewPort = startPlace.getGeoCoordinate();
        }

        ImageView backImageView = findViewById(R.id.backButton);

        // Clear start EditText button
        final ImageView clearButtonStart = findViewById(R.id.clearButton1);
        // The start field begins filled in, so its clear button shows; the destination's button
        // stays hidden unless a destination came with the intent.
        clearButtonStart.setVisibility(View.VISIBLE);

        // Clear destination EditText button
        final ImageView clearButtonDestination = findViewById(R.id.clearButton2);
        clearButtonDestination.setVisibility(View.GONE);

        final ImageView locationPickerButtonStart = findViewById(R.id.locationPickerButton1);
        final ImageView locationPickerButtonDestination = findViewById(R.id.locationPickerButton2);
        // When the intent says my location is unavailable, both picker buttons get the map marker
        // icon; both start hidden and appear only once their field is emptied.
        if (!isMyLocationAvailable) {
            locationPickerButtonStart.setImageResource(R.drawable.map_marker);
            locationPickerButtonDestination.setImageResource(R.drawable.map_marker);
        }
        locationPickerButtonStart.setVisibility(View.GONE);
        locationPickerButtonDestination.setVisibility(View.GONE);
        progressBar = findViewById(R.id.routeProgressBar);
        progressBarBackground = findViewById(R.id.routeProgressBarBackground);
        startLocationInput = findViewById(R.id.startLocation);
        // Suggestions appear only after 4 characters have been typed.
        startLocationInput.setThreshold(4);
        if (startPlace != null) {
            startLocationInput.setText(startPlace.getName());
        }

        destinationInput = findViewById(R.id.destination);
        destinationInput.setThreshold(4);

        LinearLayout getRoutesButton = findViewById(R.id.getRoutesButton);
        LinearLayout timeSetupButton = findViewById(R.id.timeSetupView);
        TextView timeTextView = findViewById(R.id.departureTimeText);
        TextView dateTextView = findViewById(R.id.departureDateText);
        View dateTimeSeparate = findViewById(R.id.dateTimeSeparator);

        // One adapter backs both inputs; the item listeners read the chosen suggestion back from
        // it with getItem(position).
        final PlaceAutocompleteAdapter placeAutocompleteAdapter = new PlaceAutocompleteAdapter(appContext, R.layout.custom_autocomplete_item, viewPort, requestQueue);
        startLocationInput.setAdapter(placeAutocompleteAdapter);
        destinationInput.setAdapter(placeAutocompleteAdapter);

        savedObjectList = findViewById(R.id.savedObjectItemList);
        // Hides the keyboard for both inputs on any touch; returning false lets the list still
        // scroll and handle clicks.
        savedObjectList.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager inputMethodManager = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow((startLocationInput).getWindowToken(), 0);
                inputMethodManager.hideSoftInputFromWindow((destinationInput).getWindowToken(), 0);
                return false;
            }
        });

        // The shared saved items are loaded on demand before the adapter is created over that same
        // list.
        if (HomeActivity.savedPlaces == null) {
            Gson gson = new Gson();
            HomeActivity.savedPlaces = AppPrefs.loadSavedItems(appContext, gson);
        }
        final SavedPlacesAdapter savedPlacesAdapter = new SavedPlacesAdapter(appContext, HomeActivity.savedPlaces);
        savedObjectList.setAdapter(savedPlacesAdapter);

        routeResultsList = findViewById(R.id.routeResults);
        // The route adapter is wrapped so the expandable list can show each route's details under
        // it.
        final RouteListAdapter routeListAdapter = new RouteListAdapter(this, routes);
        ExpandableAdapterWrapper expandableListAdapter = new ExpandableAdapterWrapper(routeListAdapter);
        routeResultsList.setAdapter(expandableListAdapter);

        // If we have a destination place in the Intent, fetch the routes
        if (destinationPlace != null) {
            destinationInput.setText(destinationPlace.getDisplayName(appContext));
            clearButtonDestination.setVisibility(View.VISIBLE);
            startLocationInput.dismissDropDown();
            destinationInput.dismissDropDown();
            fetchRoutes(requestQueue, appContext, routeListAdapter, savedPlacesAdapter, "");
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        } else {
            destinationInput.requestFocus();
        }

        // The click position indexes HomeActivity.savedPlaces directly, the list the adapter was
        // built over. Type 0 is a single place written into whichever input has focus, without a
        // search; if neither has focus nothing changes. Type 1 is a saved route that fills both
        // inputs and searches at once with its routeId.
        savedObjectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                SavedItem savedObject = HomeActivity.savedPlaces.get(position);
                if (savedObject.getType() == 0) {
                    SavedPlace item = savedObject.getPlace();
                    String label = item.getFullLabel(appContext);
                    if (startLocationInput.hasFocus()) {
                        startPlace = item;
                        startLocationInput.setText(label);
                        startLocationInput.dismissDropDown();
                    } else if (destinationInput.hasFocus()) {
                        destinationPlace = item;
                        destinationInput.setText(label);
                        destinationInput.dismissDropDown();
                    }
                } else if (savedObject.getType() == 1) {
                    startPlace = savedObject.getRoute().getStart();
                    startLocationInput.setText(startPlace.getName());
                    destinationPlace = savedObject.getRoute().getDestination();
                    destinationInput.setText(destinationPlace.getName());
                    startLocationInput.dismissDropDown();
                    destinationInput.dismissDropDown();
                    fetchRoutes(requestQueue, appContext, routeListAdapter, savedPlacesAdapter, savedObject.getRoute().getRouteId());
                }

                InputMethodManager inputMethodManager = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }
        });

        // Tapping either input brings the saved list back in place of the results.
        startLocationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultsVisibility(View.VISIBLE, View.GONE);
            }
        });

        destinationInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResultsVisibility(View.VISIBLE, View.GONE);
            }
        });

        // Clearing a field also clears its place, so fetchRoutes does nothing until a new one is
        // chosen; the picker button takes the clear button's spot.
        clearButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startLocationInput.setText("");
                startLocationInput.requestFocus();
                startPlace = null;

                clearButtonStart.setVisibility(View.GONE);
                locationPickerButtonStart.setVisibility(View.VISIBLE);
                setResultsVisibility(View.VISIBLE, View.GONE);
            }
        });
        clearButtonDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                destinationInput.setText("");
                destinationInput.requestFocus();
                destinationPlace = null;

                clearButtonDestination.setVisibility(View.GONE);
                locationPickerButtonDestination.setVisibility(View.VISIBLE);
                setResultsVisibility(View.VISIBLE, View.GONE);
            }
        });

        // Puts the intent's start place back into the start field, if there was one, and swaps the
        // picker button for the clear button.
        locationPickerButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (initialStartPlace != null) {
                    startLocationInput.setText(initialStartPlace.getName());
                    startLocationInput.clearFocus();
                    startPlace = initialStartPlace;
                    clearButtonStart.setVisibility(View.VISIBLE);
                    locationPickerButtonStart.setVisibility(View.GONE);
                }
            }
        });
        // Writes the same captured start place, initialStartPlace, into the destination field and
        // makes it the destination.
        locationPickerButtonDestination.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (initialStartPlace != null) {
                    destinationInput.setText(initialStartPlace.getName());
                    destinationInput.clearFocus();
                    destinationPlace = initialStartPlace;
                    clearButtonDestination.setVisibility(View.VISIBLE);
                    locationPickerButtonDestination.setVisibility(View.GONE);
                }
            }
        });

        // Picking a start suggestion only sets startPlace, with a null id; the search waits for
        // the button or a destination pick.
        startLocationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                InputMethodManager inputMethodManager = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                startLocationInput.setSelection(0);
                PlaceSuggestion suggestion = placeAutocompleteAdapter.getItem(position);
                if (suggestion != null) {
                    startPlace = SavedPlace.create(suggestion.getName(), suggestion.getAddress(), null, suggestion.getLatLng());
                    AppPrefs.logResponse("RoutePlanner", "Autocomplete item selected: " + suggestion.getName());
                }
            }
        });

        // Listener for selecting autocomplete places
        destinationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                InputMethodManager inputMethodManager = (InputMethodManager) appContext.getSystemService(INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
                destinationInput.setSelection(0);
                PlaceSuggestion suggestion = placeAutocompleteAdapter.getItem(position);
                if (suggestion != null) {
                    destinationPlace = SavedPlace.create(suggestion.getName(), suggestion.getAddress(), null, suggestion.getLatLng());
                    AppPrefs.logResponse("RoutePlanner", "Autocomplete item selected: " + suggestion.getName());
                    // A destination pick starts a search at once when the start is also valid.
                    if (SavedPlace.isValid(startPlace) && SavedPlace.isValid(destinationPlace)) {
                        fetchRoutes(requestQueue, appContext, routeListAdapter, savedPlacesAdapter, "");
                    }
                }
            }
        });

        startLocationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clear any previous locations when search text changes
                if (startLatLng != null) {
                    startLatLng = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Also runs when code calls setText, so filling a field from code swaps the picker
                // button for the clear button too.
                if (startLocationInput.length() == 0) {
                    clearButtonStart.setVisibility(View.GONE);
                    locationPickerButtonStart.setVisibility(View.VISIBLE);
                } else {
                    clearButtonStart.setVisibility(View.VISIBLE);
                    locationPickerButtonStart.setVisibility(View.GONE);
                }
            }
        });
        destinationInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Clear any previous locations when search text changes
                if (destinationLatLng != null) {
                    destinationLatLng = null;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (destinationInput.length() == 0) {
                    clearButtonDestination.setVisibility(View.GONE);
                    locationPickerButtonDestination.setVisibility(View.VISIBLE);
                } else {
                    clearButtonDestination.setVisibility(View.VISIBLE);
                    locationPickerButtonDestination.setVisibility(View.GONE);
                }
            }
        });

        // Link for Get Routes button
        getRoutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fetchRoutes(requestQueue, appContext, routeListAdapter, savedPlacesAdapter, "");
            }
        });

        // Link for Timer Button
        timeSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is built on the first tap and reused after that; timePickerOpen keeps
                // a second tap from displaying it again while it is open.
                if (timePicker == null) {
                    showTimePicker(timeTextView, dateTextView, dateTimeSeparate);
                }
                if (!timePickerOpen) {
                    timePickerOpen = true;
                    timePicker.display();
                }
            }
        });

        // Link for Back Icon
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While results are shown, the back icon returns to the saved list; otherwise it
                // acts like the back key.
                if (routeResultsList.getVisibility() == View.VISIBLE) {
                    setResultsVisibility(View.VISIBLE, View.GONE);
                } else {
                    onBackPressed();
                }
            }
        });

        // Setup Ad views
        initAdViews();
    }

    /**
     * The ad state is decided again on every resume, so a purchase made elsewhere hides the ads
     * the next time this screen returns.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Handle Ads
        if (hasPurchased()) {
            hideAds();
        } else {
            setupAds();
        }
    }

    // Banner Ad views
    void addBannerAdView() {
        // The banner of an earlier resume is taken out and destroyed before the new one is added.
        adViewContainer.removeView(bannerAdView);
        bannerAdView.destroy();
        // A fresh banner with this activity as its listener; loadAmazonBannerAd loads it once the
        // bid request ends.
        bannerAdView = new MaxAdView(getString(R.string.applovin_banner_adId), this);
        bannerAdView.setListener(this);
        // Set banner width to match parent, height from banner_height
        int heightPx = getResources().getDimensionPixelSize(R.dimen.banner_height);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, heightPx);
        bannerAdView.setLayoutParams(params);
        bannerAdView.setBackgroundColor(getResources().getColor(R.color.transparent));
        // Add ad to view
        adViewContainer.addView(bannerAdView);
    }

    /**
     * Null until some instance has run onCreate.
     */
    public static SimpleDateFormat getTimeFormat() {
        return timeFormat;
    }

    /**
     * Purchase state is a boolean in the prefs file, keyed by the SKU from BillingUtils; it is
     * false when the key is absent.
     */
    private boolean hasPurchased() {
        SharedPreferences sp = getSharedPreferences("ANASOLUTE_BILLING", 0);
        return sp.getBoolean(BillingUtils.getSku(this), false);
    }

    // Logs the call before starting the activity; ignores a null intent
    public static void startActivityLogged(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }

    /**
     * Only hides the container; the banner inside is left as it is.
     */
    public void hideAds() {
        adViewContainer.setVisibility(View.GONE);
    }

    /**
     * Builds the picker bounded from one day before now to ten days after, in 5-minute steps, with
     * past times allowed. Its cancel button reads "leave now". The departure tab defaults to now
     * and the arrival tab to an hour later: opened at 09:00, arrival starts at 10:00.
     */
    private void showTimePicker(TextView departureTimeText, TextView departureDateText, View dateTimeSeparate) {
        Date now = new Date();
        int days = 1;
        Calendar minCalendar = Calendar.getInstance();
        Calendar maxCalendar = Calendar.getInstance();
        minCalendar.setTime(new Date(now.getTime() - TimeUnit.DAYS.toMillis(days)));
        maxCalendar.setTime(new Date(now.getTime() + TimeUnit.DAYS.toMillis(10)));
        final Date minDate = minCalendar.getTime();
        final Date maxDate = maxCalendar.getTime();
        timePicker = new DateTimePickerDialog.Builder(this)
                .setMainColor(ContextCompat.getColor(this, R.color.time_picker_main_color))
                .setMinutesStep(5)
                .bottomSheet()
                .setMinDate(minDate)
                .setMaxDate(maxDate)
                .setCurved(false)
                .setMustBeOnFuture(false)
                .setOkText(getString(R.string.ok))
                .setCancelText(getString(R.string.leave_now))
                .setDepartureDefault(now)
                .setArrivalDefault(new Date(now.getTime() + TimeUnit.HOURS.toMillis(1)))
                .setTitle(null)
                .setDepartureTabText(getString(R.string.time_picker_leave))
                .setArrivalTabText(getString(R.string.time_picker_arrive))
                .setListener(new DateTimePickerDialog.Listener() {
                    @Override
                    public void onDatesSelected(List<Date> dates) {
                        // A null list resets the screen to leaving now, with selectedDate null and
                        // the date line hidden. Otherwise index 0 holds a departure time and index
                        // 1 an arrival time; the first non-null one sets selectedDate, the label,
                        // the date text and timeMode, 0 or 1. When both are null only the open
                        // flag changes.
                        timePickerOpen = false;
                        if (dates == null) {
                            departureTimeText.setText(R.string.leave_now);
                            departureDateText.setVisibility(View.GONE);
                            dateTimeSeparate.setVisibility(View.GONE);
                            selectedDate = null;
                        } else {
                            if (dates.get(0) != null) {
                                final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                                selectedDate = dates.get(0);
                                departureTimeText.setText(getString(R.string.time_picker_leave) + ": " + timeFormat.format(selectedDate));
                                departureDateText.setVisibility(View.VISIBLE);
                                dateTimeSeparate.setVisibility(View.VISIBLE);
                                departureDateText.setText(dateFormat.format(selectedDate));
                                timeMode = 0;
                            } else if (dates.get(1) != null) {
                                final SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy", Locale.getDefault());
                                selectedDate = dates.get(1);
                                departureTimeText.setText(getString(R.string.time_picker_arrive) + ": " + timeFormat.format(selectedDate));
                                departureDateText.setVisibility(View.VISIBLE);
                                dateTimeSeparate.setVisibility(View.VISIBLE);
                                departureDateText.setText(dateFormat.format(selectedDate));
                                timeMode = 1;
                            }
                        }
                    }
                });
    }

    @Override
    public void adClicked(AppLovinAd ad) {
    }

    @Override
    public void adClosedFullscreen(AppLovinAd ad, AppLovinAdView view) {
    }

    /**
     * The AppLovinAdView callbacks only switch bannerFocusView: hidden when an ad is displayed,
     * shown when display or receiving fails; the rest do nothing.
     */
    @Override
    public void adDisplayed(AppLovinAd ad) {
        bannerFocusView.setVisibility(View.GONE);
    }

    @Override
    public void adFailedToDisplay(AppLovinAd ad, AppLovinAdView view, AppLovinAdViewDisplayErrorCode code) {
        bannerFocusView.setVisibility(View.VISIBLE);
    }

    @Override
    public void adHidden(AppLovinAd ad) {
    }

    @Override
    public void adLeftApplication(AppLovinAd ad, AppLovinAdView view) {
    }

    @Override
    public void adOpenedFullscreen(AppLovinAd ad, AppLovinAdView view) {
    }

    @Override
    public void adReceived(AppLovinAd ad) {
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        bannerFocusView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        // Stops the queue created in onCreate before the activity is torn down.
        requestQueue.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
