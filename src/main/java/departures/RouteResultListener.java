/*
 * Receives the outcome of a route request: the JSON response, or a Volley error.
 */
package departures;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface RouteResultListener {
    void onRoutesReceived(JSONObject routesResponse);

    void onRoutesError(VolleyError error);
}
