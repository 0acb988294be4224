package saved.places;

import java.util.ArrayList;

/**
 * The saved places and routes. Home, when set, is the first entry and work comes right after it
 * (or first without a home); the other entries follow, the latest first.
 */
public class SavedItemList extends ArrayList<SavedItem> {

    /**
     * replace drops the former home; otherwise it stays at the end of the list as a plain place.
     * An entry of the list that becomes home leaves its old row.
     */
    public void setHome(SavedItem item, boolean replace) {
        setTypedPlace(item, PlaceType.HOME, replace);
    }

    public void setWork(SavedItem item, boolean replace) {
        setTypedPlace(item, PlaceType.WORK, replace);
    }

    /**
     * Adds a searched place or route after home and work. One already listed moves up, keeping
     * its name, instead of being listed twice.
     */
    public void addItem(SavedItem item) {
        // Index just past home and work, e.g. 2 when both are set, so new entries land there.
        int first = typedCount();
        // The search starts after home and work, so searching for the home or work place again
        // adds a second entry instead of moving it.
        for (int i = first; i < size(); i++) {
            if (isSame(get(i), item)) {
                // The listed entry is reinserted in place of the new one, so its name stays.
                item = remove(i);
                break;
            }
        }
        add(first, item);
    }

    private void setTypedPlace(SavedItem item, PlaceType type, boolean replace) {
        // Walking backwards keeps a removal from skipping the next entry.
        for (int i = size() - 1; i >= 0; i--) {
            // Matched by object identity, not isSamePlace: only the same SavedPlace object leaves
            // its row.
            if (get(i).getType() == 0 && get(i).getPlace() == item.getPlace()) {
                remove(i);
            }
        }
        // Work goes to index 1 when home holds 0, and to 0 otherwise.
        int index = (type == PlaceType.WORK && isPlaceOfType(0, PlaceType.HOME)) ? 1 : 0;
        if (isPlaceOfType(index, type)) {
            SavedItem former = remove(index);
            if (!replace) {
                // A kept former home or work loses its type and alias and goes to the end, as the
                // oldest entry.
                former.getPlace().setSavedPlaceType(PlaceType.NONE);
                former.getPlace().setAlias("");
                add(former);
            }
        }
        add(index, item);
    }

    private boolean isPlaceOfType(int index, PlaceType type) {
        // An index past the end counts as no match, so an empty list needs no check.
        return index < size() && get(index).getType() == 0 && get(index).getPlace().getSavedPlaceType() == type;
    }

    // Number of leading home and work entries.
    private int typedCount() {
        int count = isPlaceOfType(0, PlaceType.HOME) ? 1 : 0;
        if (isPlaceOfType(count, PlaceType.WORK)) {
            count++;
        }
        return count;
    }

    private static boolean isSame(SavedItem a, SavedItem b) {
        if (a.getType() != b.getType()) {
            return false;
        }
        if (a.getType() == 0) {
            return SavedPlace.isSamePlace(a.getPlace(), b.getPlace());
        }
        // Routes match when both start and destination match; name and route id are not compared.
        return SavedPlace.isSamePlace(a.getRoute().getStart(), b.getRoute().getStart())
                && SavedPlace.isSamePlace(a.getRoute().getDestination(), b.getRoute().getDestination());
    }
}
