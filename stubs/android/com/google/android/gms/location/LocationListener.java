// Stand-in for Google Play services LocationListener: the interface HomeActivity implements.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
