/*
 * Carries the place suggestions the server returns for the typed text.
 */
package places;

import java.util.List;

public class PlacesResponse {
    private List<PlaceSuggestion> places;

    public List<PlaceSuggestion> getPlaces() {
        return places;
    }
}
