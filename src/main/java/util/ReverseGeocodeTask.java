package util;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a position off the main thread. The caller overrides onPostExecute to
 * receive it; null means no address was found.
 */
public class ReverseGeocodeTask extends AsyncTask<LatLng, Void, Address> {
    private Geocoder geocoder;

    public ReverseGeocodeTask(Context context) {
        geocoder = new Geocoder(context, Locale.getDefault());
    }

    @Override
    protected Address doInBackground(LatLng... latLngs) {
        try {
            // Only the first position is looked up, with at most one result asked for.
            List<Address> addresses = geocoder.getFromLocation(latLngs[0].latitude, latLngs[0].longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (IOException e) {
            // A failed lookup ends in null, the same as when no address is found.
            e.printStackTrace();
        }
        return null;
    }
}
