/*
 * The kinds of saved place; SavedItemList keeps HOME and WORK entries first.
 */
package saved.places;

public enum PlaceType {
    NONE, HOME, WORK, CUSTOM
}
