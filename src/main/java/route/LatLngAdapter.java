/*
 * A Gson TypeAdapter that writes a LatLng as an object with lat and lng numbers and reads it back,
 * mapping JSON null to null in both directions.
 */
package route;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Reads and writes a LatLng as {"lat": 48.85, "lng": 2.35}.
 */
public class LatLngAdapter extends TypeAdapter<LatLng> {

    @Override
    public void write(JsonWriter out, LatLng value) throws IOException {
        if (value == null) {
            out.nullValue();
            return;
        }
        out.beginObject();
        out.name("lat").value(value.latitude);
        out.name("lng").value(value.longitude);
        out.endObject();
    }

    @Override
    public LatLng read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // A missing key leaves 0, the keys may come in any order, and the value of any other key
        // is skipped. So {"lng": 2.35} reads as (0, 2.35).
        double lat = 0;
        double lng = 0;
        in.beginObject();
        while (in.hasNext()) {
            String name = in.nextName();
            if (name.equals("lat")) {
                lat = in.nextDouble();
            } else if (name.equals("lng")) {
                lng = in.nextDouble();
            } else {
                in.skipValue();
            }
        }
        in.endObject();
        return new LatLng(lat, lng);
    }
}
