/*
 * Loads the stops near the lat/lng extras through ScheduleUtils.findNearbyStops, using a
 * TransitDataRepository held until onDestroy. It keeps two lists: allStations, fixed after
 * loading, and shownStations, the filtered view that the adapter and the tap handler both read.
 * Each text change rebuilds shownStations from allStations and notifies the adapter, so a tapped
 * position always indexes the list on screen. A tap finishes with RESULT_OK carrying the stop's
 * coordinates and name, under the keys lat, lon and address.
 */
package com.drarenor.transitworld.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;
import java.util.Locale;

import transit.ScheduleUtils;
import transit.TransitDataRepository;
import transit.mapinfo.Line;

/**
 * Lists the stops of the offline timetables, nearest to the extras lat/lng first, and narrows
 * them to the names holding the typed text. A tap returns the stop's lat, lon and address (its
 * name) to the caller.
 */
public class TransitStationsListActivity extends AppCompatActivity {
    private TransitDataRepository repository;
    private ArrayList<Line> allStations;
    /**
     * Starts as the same list object as allStations. Filtering replaces it with a new list and
     * never changes allStations.
     */
    private ArrayList<Line> shownStations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_list);
        setTitle(R.string.transit_stations);
        // The caller must start this activity with extras. getDouble returns 0.0 for a missing
        // key, and both values are narrowed to float for the search.
        Bundle extras = getIntent().getExtras();
        repository = new TransitDataRepository(this);
        allStations = ScheduleUtils.findNearbyStops(repository,
                (float) extras.getDouble("lat"), (float) extras.getDouble("lng"));
        shownStations = allStations;

        final StationsAdapter adapter = new StationsAdapter();
        ListView listView = findViewById(R.id.searchList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position refers to the filtered list, so the right stop is returned even
                // after a search.
                Line station = shownStations.get(position);
                Intent result = new Intent();
                result.putExtra("lat", station.lat);
                // The result uses the key "lon", while the input extra is "lng".
                result.putExtra("lon", station.lng);
                result.putExtra("address", station.name);
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        EditText searchInput = findViewById(R.id.searchInput);
        searchInput.setHint(R.string.label_search_stations);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimmed and lower-cased in the default locale, e.g. "  Gare " becomes "gare" and
                // matches "Gare du Nord". An empty query matches every stop, since contains("") is
                // true.
                String query = s.toString().trim().toLowerCase(Locale.getDefault());
                // A fresh list on each keystroke: filtering always starts from allStations, so
                // deleting text brings stops back.
                shownStations = new ArrayList<>();
                for (Line station : allStations) {
                    if (station.name.toLowerCase(Locale.getDefault()).contains(query)) {
                        shownStations.add(station);
                    }
                }
                // Must follow the reassignment, so the adapter re-reads shownStations for its
                // count and rows.
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        repository.close();
    }

    private class StationsAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return shownStations.size();
        }

        @Override
        public Object getItem(int position) {
            return shownStations.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions in the filtered list, so the same stop gets a different id after a
            // search.
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                // The platform's two-line row layout: text1 shows the stop name and text2 its
                // region.
                view = getLayoutInflater().inflate(android.R.layout.simple_list_item_2, parent, false);
            }
            Line station = shownStations.get(position);
            ((TextView) view.findViewById(android.R.id.text1)).setText(station.name);
            ((TextView) view.findViewById(android.R.id.text2)).setText(station.region);
            return view;
        }
    }
}
