/*
 * Backs a list of saved entries held in a SavedItemList. Each entry is either a route (an item
 * with no place) or a place. Every row gets an edit button that opens a dialog for that row's
 * position. Each dialog changes the shared list or the item in it, saves the whole list through
 * AppPrefs.saveSavedItems and calls notifyDataSetChanged so the list redraws. The place dialog
 * lets the user pick home, work, a custom name or none with a radio group; the route dialog only
 * renames or deletes.
 */
package saved.places;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.drarenor.transitworld.main.AppPrefs;
import com.drarenor.transitworld.main.EventTracker;
import com.drarenor.transitworld.main.RoutePlannerActivity;
import com.drarenor.transitworld.parisp.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SavedPlacesAdapter extends BaseAdapter {
    private Context mContext;
    /**
     * The list shared by every dialog and row. getCount allows it to be null, but the other
     * methods index into it directly.
     */
    private SavedItemList savedObjects;

    public SavedPlacesAdapter(Context context, SavedItemList items) {
        mContext = context;
        savedObjects = items;
    }

    /**
     * The radio button and the text field start from the place's current type. The text is
     * editable only for CUSTOM. It shows the alias for CUSTOM and the plain name for every other
     * type.
     */
    private void showEditPlaceDialog(final int position) {
        View dialogView = View.inflate(mContext, R.layout.edit_place_dialog, null);
        final EditText placeNameText = dialogView.findViewById(R.id.customNameText);
        ImageView closeButton = dialogView.findViewById(R.id.closeButton);
        Button deleteButton = dialogView.findViewById(R.id.deleteButton);
        deleteButton.setBackgroundResource(R.drawable.red_button_background);
        Button doneButton = dialogView.findViewById(R.id.doneButton);
        doneButton.setBackgroundResource(R.drawable.blue_button_background);
        final RadioGroup placeNameOptions = dialogView.findViewById(R.id.placeNameOptions);

        SavedItem savedItem = savedObjects.get(position);
        final SavedPlace place = savedItem.getPlace();
        String shownName = place.getName();
        if (place.getSavedPlaceType() == PlaceType.CUSTOM) {
            placeNameText.setEnabled(true);
            placeNameOptions.check(R.id.setCustomNameOption);
            shownName = place.getDisplayName(mContext);
        } else if (place.getSavedPlaceType() == PlaceType.HOME) {
            placeNameOptions.check(R.id.setAsHomeOption);
            placeNameText.setEnabled(false);
        } else if (place.getSavedPlaceType() == PlaceType.WORK) {
            placeNameOptions.check(R.id.setAsWorkOption);
            placeNameText.setEnabled(false);
        } else if (place.getSavedPlaceType() == PlaceType.NONE) {
            placeNameOptions.check(R.id.setNoneOption);
            placeNameText.setEnabled(false);
        }
        placeNameText.setText(shownName);

        // The text field stays editable only while the custom option is checked. An empty field is
        // refilled with the place name on any option change, for example after the user clears it
        // and then picks Home.
        placeNameOptions.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.setCustomNameOption) {
                    placeNameText.setEnabled(true);
                } else {
                    placeNameText.setEnabled(false);
                }
                if (placeNameText.getText().length() == 0) {
                    placeNameText.setText(place.getName());
                }
            }
        });

        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        // Removes the row at the position captured when the dialog opened, then saves the list
        // before dismissing the dialog and redrawing.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savedObjects.remove(position);
                AppPrefs.saveSavedItems(mContext, savedObjects);
                dialog.dismiss();
                notifyDataSetChanged();
            }
        });

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (placeNameOptions.getCheckedRadioButtonId() == R.id.setCustomNameOption) {
                    // A place that was HOME is moved to the end of the list by a remove followed
                    // by an add. This check runs before the type is changed below; WORK places are
                    // not moved.
                    if (place.getSavedPlaceType() == PlaceType.HOME) {
                        SavedItem item = savedObjects.remove(position);
                        savedObjects.add(item);
                    }
                    // A trimmed non-empty text becomes the alias with type CUSTOM. Text of only
                    // spaces leaves the alias as it was and sets the type to NONE.
                    if (placeNameText.getText().toString().trim().length() > 0) {
                        place.setAlias(placeNameText.getText().toString().trim());
                        place.setSavedPlaceType(PlaceType.CUSTOM);
                    } else {
                        place.setSavedPlaceType(PlaceType.NONE);
                    }
                } else if (placeNameOptions.getCheckedRadioButtonId() == R.id.setAsHomeOption) {
                    // The alias is set to the localized Home string before setHome receives a new
                    // SavedItem built from this place. The false flag is passed through unchanged.
                    place.setAlias(mContext.getString(R.string.home));
                    place.setSavedPlaceType(PlaceType.HOME);
                    savedObjects.setHome(SavedItem.fromPlace(place), false);
                } else if (placeNameOptions.getCheckedRadioButtonId() == R.id.setAsWorkOption) {
                    place.setAlias(mContext.getString(R.string.work));
                    place.setSavedPlaceType(PlaceType.WORK);
                    savedObjects.setWork(SavedItem.fromPlace(place), false);
                } else if (placeNameOptions.getCheckedRadioButtonId() == R.id.setNoneOption) {
                    // As in the custom branch, a former HOME place is moved to the end of the list
                    // before its alias is cleared and its type set to NONE.
                    if (place.getSavedPlaceType() == PlaceType.HOME) {
                        SavedItem item = savedObjects.remove(position);
                        savedObjects.add(item);
                    }
                    place.setAlias("");
                    place.setSavedPlaceType(PlaceType.NONE);
                }

                JSONObject event = new JSONObject();
                // A JSONException from put is ignored so the edit still completes.
                try {
                    event.put("PlaceType", place.getSavedPlaceType());
                } catch (JSONException e) {
                }
                RoutePlannerActivity.refreshLocationFields();
                // Any exception from the tracker is swallowed, so the dialog still closes and the
                // list is still saved.
                try {
                    EventTracker.onSavedPlaceChanged();
                } catch (Exception e) {
                }
                // The list redraws before it is saved, so the visible change does not wait on
                // persistence.
                dialog.dismiss();
                notifyDataSetChanged();
                AppPrefs.saveSavedItems(mContext, savedObjects);
            }
        });

        ImageView clearCustomTextButton = dialogView.findViewById(R.id.clearCustomTextButton);
        clearCustomTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checking the custom option first fires the change listener while the old text is
                // still present, so the listener does not refill the field. Then the text is
                // cleared, leaving an empty, editable field.
                placeNameOptions.check(R.id.setCustomNameOption);
                placeNameText.setText("");
            }
        });

        dialog.show();

    }

    /**
     * Only the name is editable here. An empty trimmed name is stored as is, and getView then
     * shows the start and destination instead.
     */
    private void showEditRouteDialog(final int position) {
        SavedItem savedItem = savedObjects.get(position);
        RoutePlaces route = savedItem.getRoute();

        String displayName = route.getName();

        View dialogView = View.inflate(mContext, R.layout.edit_route_dialog, null);
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(dialogView);
        final EditText placeNameText = dialogView.findViewById(R.id.customNameText);
        placeNameText.setText(displayName);
        ImageView closeButton = dialogView.findViewById(R.id.closeButton);
        ImageView clearCustomTextButton = dialogView.findViewById(R.id.clearCustomTextButton);
        clearCustomTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                placeNameText.setText("");
            }
        });

        Button deleteButton = dialogView.findViewById(R.id.deleteButton);
        deleteButton.setBackgroundResource(R.drawable.red_button_background);
        Button doneButton = dialogView.findViewById(R.id.doneButton);
        doneButton.setBackgroundResource(R.drawable.blue_button_background);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the item again at the captured position when Done is clicked, rather
                // than reusing the route read when the dialog opened.
                SavedItem savedItem = savedObjects.get(position);
                RoutePlaces route = savedItem.getRoute();
                route.setName(placeNameText.getText().toString().trim());

                try {
                    EventTracker.onSavedRouteChanged();
                } catch (Exception e) {
                }
                dialog.dismiss();
                notifyDataSetChanged();
                AppPrefs.saveSavedItems(mContext, savedObjects);
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                savedObjects.remove(position);
                AppPrefs.saveSavedItems(mContext, savedObjects);
                dialog.dismiss();
                notifyDataSetChanged();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });

        dialog.show();

    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        SavedItem savedItem = savedObjects.get(position);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (savedItem.getPlace() == null) { // route saved
            RoutePlaces route = savedItem.getRoute();
            view = inflater.inflate(R.layout.saved_route_list_item, null);
            view.findViewById(R.id.edit_saved_item).setOnClickListener(createEditRouteListener(position));

            TextView startPlace = view.findViewById(R.id.startPlaceName);
            TextView toText = view.findViewById(R.id.toText);
            TextView endPlace = view.findViewById(R.id.endPlaceName);
            // An unnamed route shows "start to destination" with the connector visible. A named
            // route shows only its name and hides the connector, and the end field keeps its
            // layout text.
            if (route.getName()==null || route.getName().isEmpty()) {
                startPlace.setText(route.getStart().getName());
                endPlace.setText(route.getDestination().getName());
                toText.setVisibility(View.VISIBLE);
            } else {
                startPlace.setText(route.getName());
                toText.setVisibility(View.GONE);
            }
        } else { // place saved
            SavedPlace place = savedItem.getPlace();

            view = inflater.inflate(R.layout.saved_place_list_item, null);
            ImageView icon = view.findViewById(R.id.savedItemIcon);
            // CUSTOM and NONE places share the generic place icon; only HOME and WORK get their
            // own.
            if (place.getSavedPlaceType() == PlaceType.HOME) {
                icon.setImageResource(R.drawable.home_icon_orange);
            } else if (place.getSavedPlaceType() == PlaceType.WORK) {
                icon.setImageResource(R.drawable.work_icon_orange);
            } else {
                icon.setImageResource(R.drawable.place_icon);
            }
            view.findViewById(R.id.edit_saved_item).setOnClickListener(createEditPlaceListener(position));

            TextView displayNameTextView = view.findViewById(R.id.title);
            TextView subtitleTextView = view.findViewById(R.id.subTitle);
            String displayName = place.getDisplayName(mContext);
            displayNameTextView.setText(displayName);
            subtitleTextView.setText(place.getSubtitle());
        }

        return view;
    }

    /**
     * The listener keeps the position from the time the row was bound, and that position is the
     * one the dialog later edits or deletes.
     */
    private View.OnClickListener createEditPlaceListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditPlaceDialog(position);
            }
        };
    }

    private View.OnClickListener createEditRouteListener(final int position) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEditRouteDialog(position);
            }
        };
    }

    @Override
    public int getCount() {
        return savedObjects != null ? savedObjects.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return savedObjects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    public void refresh() {
        this.notifyDataSetChanged();
    }
}
