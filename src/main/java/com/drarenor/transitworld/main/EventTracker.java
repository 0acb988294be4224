package com.drarenor.transitworld.main;

import android.content.Context;
import android.util.Log;

import com.amplitude.api.Amplitude;

import saved.places.PlaceType;

/**
 * The app's usage events. Each is logged as an analytics event; its details (names, URLs,
 * positions, texts) go to the Android log.
 */
public class EventTracker {
    private static final String TAG = "EventTracker";

    /**
     * Only the event name goes to Amplitude; details appear only in the Android log.
     */
    private static void log(String event, String details) {
        // A null detail logs the bare name, e.g. "OnRouteSearch"; otherwise "OnMapsOpen: Menu".
        Log.d(TAG, details == null ? event : event + ": " + details);
        Amplitude.getInstance().logEvent(event);
    }

    /** A tap on row position of the named list. */
    public static void track(int position, String list) {
        // The list name itself becomes the event name.
        trackEvent(position, list);
    }

    /** A route search. */
    public static void trackRouteSearch() {
        log("OnRouteSearch", null);
    }

    /** An event; position is the tapped row, or -1 for none. */
    public static void trackEvent(int position, String event) {
        // Position 0 still logs "position 0"; only negative values drop the detail.
        log(event, position < 0 ? null : "position " + position);
    }

    public static void trackStart(String mapName, String url) {
        // Name and URL are joined by one space, so a name containing spaces cannot be split back
        // out.
        log("MapDownloadStarted", mapName + " " + url);
    }

    public static void trackComplete(String mapName, String url) {
        log("MapDownloadCompleted", mapName + " " + url);
    }

    public static void trackFailure(String mapName, String url, String error) {
        log("MapDownloadFailed", mapName + " " + url + " " + error);
    }

    public static void trackSetPlaceOpen(PlaceType placeType) {
        log("OnSetPlaceOpen", String.valueOf(placeType));
    }

    public static void trackSetPlace(PlaceType placeType) {
        log("OnSetPlace", String.valueOf(placeType));
    }

    public static void trackRoutePlanner() {
        log("OnRoutePlannerOpen", null);
    }

    public static void trackTariffOpen() {
        log("OnTariffOpen", null);
    }

    public static void trackSearchOpen() {
        log("OnSearchOpen", null);
    }

    /** source: where the maps were opened from ("Button", "Menu"). */
    public static void trackMapsOpen(String source) {
        log("OnMapsOpen", source);
    }

    public static void trackScreen(String city) {
        log("OnHomeScreen", city);
    }

    public static void trackRouteSelected(Context context, String route) {
        log("OnRouteSelected", route);
    }

    public static void sendFeedback(Context context, String message) {
        log("OnFeedback", message);
    }

    public static void onSavedPlaceChanged() {
        log("OnSavedPlaceChanged", null);
    }

    public static void onSavedRouteChanged() {
        log("OnSavedRouteChanged", null);
    }
}
