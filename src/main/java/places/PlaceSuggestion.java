package places;

import com.google.android.gms.maps.model.LatLng;

/**
 * A place the server suggests for the typed text. distance is display text, e.g. "350 m".
 */
public class PlaceSuggestion {
    /**
     * No constructor or setter sets these fields; they are filled by reflection from the server's
     * JSON, so their names must match its keys.
     */
    private String name;
    private String address;
    private String distance;
    private double lat;
    private double lng;

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getDistance() {
        return distance;
    }

    public LatLng getLatLng() {
        // A new LatLng on every call; coordinates missing from the response read as 0.
        return new LatLng(lat, lng);
    }

    // The autocomplete field shows this text once a suggestion is picked.
    @Override
    public String toString() {
        return name;
    }
}
