/*
 * Each factory sets the type and one of place and route, leaving the other null. Readers such as
 * SavedItemList therefore check getType() before calling either getter.
 */
package saved.places;

/**
 * An entry of the saved list: type 0 holds a place, type 1 a route.
 */
public class SavedItem {
    private int type;
    private SavedPlace place;
    private RoutePlaces route;

    public static SavedItem fromPlace(SavedPlace place) {
        SavedItem item = new SavedItem();
        item.type = 0;
        item.place = place;
        return item;
    }

    public static SavedItem fromRoute(RoutePlaces route) {
        SavedItem item = new SavedItem();
        item.type = 1;
        item.route = route;
        return item;
    }

    public int getType() {
        return type;
    }

    public SavedPlace getPlace() {
        return place;
    }

    public RoutePlaces getRoute() {
        return route;
    }
}
