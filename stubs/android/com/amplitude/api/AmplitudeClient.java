// Stand-in for Amplitude AmplitudeClient: logs each event to Android's log and keeps it in memory; nothing is uploaded.
// Test-only hook: getLoggedEvents() lists the event types logged so far.
package com.amplitude.api;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class AmplitudeClient {
    private final List<String> events = new ArrayList<>();

    AmplitudeClient() {
    }

    /**
     * apiKey is ignored here, while Amplitude needs it to upload events.
     */
    public AmplitudeClient initialize(Context context, String apiKey) {
        return this;
    }

    public AmplitudeClient enableForegroundTracking(Application app) {
        return this;
    }

    public AmplitudeClient trackSessionEvents(boolean trackSessionEvents) {
        return this;
    }

    public synchronized void logEvent(String eventType) {
        Log.d("Amplitude", "logEvent: " + eventType);
        events.add(eventType);
    }

    public synchronized List<String> getLoggedEvents() {
        return new ArrayList<>(events);
    }
}
