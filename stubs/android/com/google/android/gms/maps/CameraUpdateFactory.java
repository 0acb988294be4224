// Stand-in for Google Maps CameraUpdateFactory: camera moves to a position or onto the centre of bounds, with a zoom that fits their span.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return new CameraUpdate(current -> position);
    }

    /**
     * Ignores padding, which Google Maps applies as a pixel inset.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate(current -> {
            double lngSpan = bounds.northeast.longitude - bounds.southwest.longitude;
            double latSpan = bounds.northeast.latitude - bounds.southwest.latitude;
            double zoom = Math.min(log2(360 / lngSpan), log2(180 / latSpan));
            return new CameraPosition(bounds.getCenter(), (float) Math.max(2, Math.min(21, zoom)), current.tilt);
        });
    }

    private static double log2(double x) {
        return Math.log(x) / Math.log(2);
    }
}
