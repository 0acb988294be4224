/*
 * Models one saved location: a name, an address, an optional place id, a coordinate, a type (NONE,
 * HOME, WORK or CUSTOM) and an alias. The type decides which text is shown. HOME and WORK show a
 * localized string, CUSTOM shows the alias, and typed places put their name in front of the
 * address in the subtitle. isSamePlace matches places by place id when both have one, and
 * otherwise by name and subtitle. isValid needs a coordinate plus a name or an address.
 */
package saved.places;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.drarenor.transitworld.parisp.R;

public class SavedPlace {
    /**
     * Name, alias and address start empty and the type starts as NONE, so a place from create
     * stays untyped until setSavedPlaceType is called.
     */
    private String name = "";
    private PlaceType savedPlaceType = PlaceType.NONE;
    private String alias = "";
    private String address = "";
    /**
     * May stay null; isSamePlace treats a null id and an empty id the same way.
     */
    private String placeId;
    private LatLng geoCoordinate;

    /**
     * Sets four fields with no checks and leaves the type NONE and the alias empty, so the result
     * can still fail isValid.
     */
    public static SavedPlace create(String name, String address, String placeId, LatLng coordinate) {
        SavedPlace place = new SavedPlace();
        place.setName(name);
        place.setAddress(address);
        place.setPlaceId(placeId);
        place.setGeoCoordinate(coordinate);
        return place;
    }

    public String getSubtitle() {
        String subtitle;
        if (savedPlaceType == PlaceType.NONE) {
            subtitle = address != null ? address : "";
        } else { // for Home, Work and custom places the place name is shown in the subtitle
            // The null address is replaced in the field itself, so this getter also changes state.
            // For type HOME, name "Gare" and address "1 Rue", the subtitle is "Gare, 1 Rue".
            if (address == null) {
                address = "";
            }
            subtitle = getName() + ", " + address;
        }

        return subtitle;
    }

    /**
     * CUSTOM returns the alias as stored by setAlias, which can be empty.
     */
    public String getDisplayName(Context context) {
        String name;
        if (savedPlaceType == PlaceType.HOME) {
            name = context.getString(R.string.home);
        } else if (savedPlaceType == PlaceType.WORK) {
            name = context.getString(R.string.work);
        } else if (savedPlaceType == PlaceType.CUSTOM) {
            name = alias;
        } else {
            name = getName();
        }
        return name;
    }

    // like getDisplayName, but places without a type also show their address
    public String getFullLabel(Context context) {
        String label;
        if (savedPlaceType == PlaceType.HOME) {
            label = context.getString(R.string.home);
        } else if (savedPlaceType == PlaceType.WORK) {
            label = context.getString(R.string.work);
        } else if (savedPlaceType == PlaceType.CUSTOM) {
            label = alias;
        } else {
            // The address is appended without the null check that getSubtitle makes. Name "Gare"
            // and address "1 Rue" give "Gare, 1 Rue".
            label = getName() + ", " + address;
        }
        return label;
    }

    public static boolean isSamePlace(SavedPlace place, SavedPlace otherPlace) {
        boolean same = false;
        // Ids decide only when both are non-null and non-empty. If one id is "", the code falls
        // back to name and subtitle. The subtitle depends on the type, so two same-named places
        // with different types then compare unequal.
        if (place.getPlaceId() != null && !place.getPlaceId().isEmpty()
                && otherPlace.getPlaceId() != null && !otherPlace.getPlaceId().isEmpty()) {
            same = place.getPlaceId().equals(otherPlace.getPlaceId());
        } else {
            same = place.getName().equals(otherPlace.getName()) && place.getSubtitle().equals(otherPlace.getSubtitle());
        }
        return same;
    }

    /**
     * Reads the fields directly, so a null name counts as empty here instead of going through
     * getName.
     */
    public static boolean isValid(SavedPlace place) {
        if (place == null) {
            return false;
        }
        if (place.geoCoordinate == null) {
            return false;
        }
        if ((place.name == null || place.name.isEmpty())
                && (place.address == null || place.address.isEmpty())) {
            return false;
        }
        return true;
    }

    public LatLng getGeoCoordinate() {
        return geoCoordinate;
    }

    /**
     * Never returns null, which lets isSamePlace and getSubtitle use the name without a check.
     */
    public String getName() {
        return name != null ? name : "";
    }

    public String getPlaceId() {
        return placeId;
    }

    public PlaceType getSavedPlaceType() {
        return savedPlaceType;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setGeoCoordinate(LatLng geoCoordinate) {
        this.geoCoordinate = geoCoordinate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPlaceId(String placeId) {
        this.placeId = placeId;
    }

    public void setSavedPlaceType(PlaceType savedPlaceType) {
        this.savedPlaceType = savedPlaceType;
    }

    @Override
    public String toString() {
        return String.format("SavedPlace [Name=%s, Type=%s, Alias=%s, Address=%s, Place Id=%s]",
                name, savedPlaceType, alias, address, placeId);
    }
}
