/*
 * Opens a TransitDataRepository and turns its routes into display rows with ScheduleUtils.toLines.
 * The rows are shown through an inner BaseAdapter that reads the activity's lines list. A tap
 * looks the route up again in the repository by the row position and takes the first stop of its
 * first stop group. It then finishes with RESULT_OK, that stop's coordinates and its name. The
 * repository stays open while the list can be tapped and is closed only in onDestroy.
 */
package com.drarenor.transitworld.main.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;

import app.offline.OfflineDeparture;
import transit.StopInfo;
import transit.Route;
import transit.ScheduleUtils;
import transit.TransitDataRepository;

/**
 * Lists the lines of the offline timetables. A tap returns the position of the line's first stop
 * as lat, lon and address (the stop's name), like the stations list.
 */
public class TransitDeparturesListActivity extends AppCompatActivity {
    /**
     * This repository is kept open for the activity's lifetime, because the click handler queries
     * it again after the list is built.
     */
    private TransitDataRepository repository;
    private ArrayList<OfflineDeparture> lines;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.title_activity_departures_list);
        repository = new TransitDataRepository(this);
        lines = ScheduleUtils.toLines(repository);

        ListView listView = new ListView(this);
        listView.setAdapter(new LinesAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows follow the repository's route order, so the position indexes its routes.
                Route route = repository.getRoutes()[position];
                // Needs each route to have a first stop group with at least one stop; otherwise
                // get(0) throws.
                StopInfo firstStop = route.groupStops().get(0).get(0);
                Intent result = new Intent();
                // The casts make the lat and lon extras doubles, whatever numeric type the stop
                // getters return.
                result.putExtra("lat", (double) firstStop.getLatitude());
                result.putExtra("lon", (double) firstStop.getLongitude());
                result.putExtra("address", firstStop.getName());
                setResult(Activity.RESULT_OK, result);
                // finish() returns the result set just above to the activity that started this one
                // for a result.
                finish();
            }
        });
        setContentView(listView);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        repository.close();
    }

    private class LinesAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return lines.size();
        }

        @Override
        public Object getItem(int position) {
            return lines.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids come from each line's own id, not from its position.
            return lines.get(position).getId();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // A recycled row is reused as is; every field it shows is overwritten below, so
            // nothing from its previous row remains.
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.offline_departure_list_item, parent, false);
            }
            OfflineDeparture line = lines.get(position);
            ((ImageView) view.findViewById(R.id.lineTypeIcon)).setImageResource(line.getIconRes());
            TextView name = view.findViewById(R.id.lineName);
            name.setText(line.getName());
            // The line's color is applied as the name's background, so getColor is taken as a
            // packed color int.
            name.setBackgroundColor(line.getColor());
            ((TextView) view.findViewById(R.id.lineDirection)).setText(line.getDir());
            return view;
        }
    }
}
