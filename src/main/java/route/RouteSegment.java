/*
 * Holds one leg of a route, either walking or transit, and turns its stored fields into display
 * text and colour for the list, map and share views. Text getters prefer a provided string and
 * fall back to values built from the numeric fields; mode-dependent getters branch on travelMode
 * and hand transit legs to TransitDetail.
 */
package route;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.drarenor.transitworld.main.AppPrefs;
import com.drarenor.transitworld.parisp.R;

public class RouteSegment {
    private LatLng start;
    private String maneuver;
    private String instruction;
    private String duration;
    private String distanceText;
    private double distance;
    private int durationValue;
    private int length;
    private String travelMode;
    private TransitDetail transitDetail;

    /**
     * Uses the provided text when non-empty; otherwise 1234.0 metres becomes round(12.34) = 12,
     * then 1.2 km, while 850.7 truncates to 850 m and exactly 1000 stays in metres.
     */
    public String getDistanceText() {
        if (distanceText != null && !distanceText.isEmpty()) {
            return distanceText;
        } else if (distance > 1000) {
            return Math.round(distance / 100.) / 10. + " km";
        } else {
            return (int) distance + " m";
        }
    }

    public String getDurationText() {
        if (duration != null && !duration.isEmpty()) {
            return duration;
        }
        return AppPrefs.formatDuration(durationValue);

    }

    /**
     * Walking legs use the same fixed gray that TransitDetail.getLineColor returns for a line with
     * no colour.
     */
    public int getColor() {
        if (getTravelMode().equals("WALKING")) {
            return 0xffbcbcbc;
        } else {
            return getTransitDetail().getLineColor();
        }
    }

    public String getInstructionText() {
        if (getTravelMode().equals("WALKING")) {
            return getInstruction();
        } else {
            return getTransitDetail().getArrivalStop();
        }
    }

    /**
     * With fromMap the passed maneuver text replaces the stored instruction; walking results end
     * with a newline, as does the transit summary.
     */
    public String getDescription(Context context, boolean fromMap, String maneuver) {
        if (getTravelMode().equals("WALKING")) {
            if (fromMap) {
                return context.getString(R.string.walk_to_direction, maneuver) + " (" + getDistanceText() + ")\n";
            } else {
                return context.getString(R.string.walk_to_direction, getInstruction()) + " (" + getDistanceText() + ")\n";
            }
        } else {
            return getTransitDetail().getSummary(context);
        }
    }

    public String getInstruction() {
        return instruction;
    }

    public TransitDetail getTransitDetail() {
        return transitDetail;
    }

    public String getTravelMode() {
        return travelMode;
    }
}
