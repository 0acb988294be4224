/*
 * Lists stations, and for each one it builds nested rows: one group per line symbol from
 * dirDepartures, and within each group one row per direction, listing upcoming departures as
 * relative times. Tapping a station opens a dialog with its full departure list, built by the
 * static showDepartures. The inflater, context, geocoder, active dialog adapter and dialogShowing
 * are static, so they are shared across instances. A constructor must therefore have run before
 * showDepartures is called, and the context must be an Activity. updateStations refreshes the open
 * dialog's list along with the station list.
 */
package departures;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Geocoder;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.timetable.DepartureHelper;
import com.drarenor.transitworld.main.EventTracker;
import com.drarenor.transitworld.parisp.R;
import transit.mapinfo.Departure;
import transit.mapinfo.Line;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

public class StationListAdapter extends BaseAdapter {

    private static LayoutInflater inflater;
    /**
     * True from the moment the dialog is shown until it is closed or cancelled; it gates the
     * dialog refresh in updateStations.
     */
    private static boolean dialogShowing;
    private static Context context;
    /**
     * Adapter of the most recently opened departures dialog.
     */
    private static DepartureListAdapter activeAdapter;
    private static Geocoder geocoder;
    private ArrayList<Line> stations;

    public StationListAdapter(Context context, ArrayList<Line> stations) {
        this.context = context;
        this.geocoder = new Geocoder(this.context, Locale.getDefault());
        this.stations = stations;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Builds one symbol group. Its colours come from the first departure of the alphabetically
     * first direction. An empty map or an empty first list throws before addView; the exception is
     * caught and logged, so that group is skipped.
     */
    private void addDirectionGroup(ViewGroup container, String symbol, TreeMap<String, List<Departure>> directions, boolean last) {
        try {
            View depsView = inflater.inflate(R.layout.dep_line_linear_layout, null);
            View separator = depsView.findViewById(R.id.lineSeparator);
            TextView symbolView = depsView.findViewById(R.id.symbol);
            LinearLayout depTimeContainer = depsView.findViewById(R.id.depTimeContainer);
            depTimeContainer.removeAllViews();
            Departure firstDeparture = directions.firstEntry().getValue().get(0);
            int index = 0;
            for (String direction : directions.keySet()) {
                List<Departure> deps = directions.get(direction);
                // Only the last direction row hides its separator.
                addDepartureRow(depTimeContainer, direction, deps, index == directions.size() - 1);
                // Replaces firstDeparture only when that list element is itself null.
                if (firstDeparture == null) {
                    firstDeparture = directions.get(direction).get(0);
                }
                index++;
            }
            symbolView.setText(symbol);
            symbolView.setTextColor(firstDeparture.textColor);
            symbolView.setBackgroundColor(firstDeparture.backgroundColor);

            container.addView(depsView);
            // The last group hides its line separator.
            if (last) {
                separator.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            Log.d("", String.valueOf(e));
        }
    }

    @SuppressLint("StringFormatInvalid")
    private void addDepartureRow(ViewGroup container, String direction, List<Departure> deps, boolean last) {
        View depsView = inflater.inflate(R.layout.dep_time_linear_layout, null);
        TextView ptDirection = depsView.findViewById(R.id.ptDirection);
        TextView departureTime = depsView.findViewById(R.id.departureTime);
        TextView ptPlatform = depsView.findViewById(R.id.ptPlatform);
        View depSeparator = depsView.findViewById(R.id.depSeparator);
        ptDirection.setText(Html.fromHtml(direction));
        StringBuilder depTime = new StringBuilder();
        List<Long> times = new ArrayList<>();
        long now = System.currentTimeMillis();
        String platform = "";
        for (Departure departure : deps) {
            // Set before the time check, so it ends as the last departure's platform, including an
            // expired one. An empty list leaves "", which is not null, so the label still shows.
            platform = departure.platform;
            Date time = departure.time;
            if (time == null || now >= time.getTime()) {
                continue;
            }
            times.add(departure.time.getTime());
        }
        depTime.append(formatNextDepartures(times, now));
        departureTime.setText(Html.fromHtml(depTime.toString()));

        if (platform == null) {
            ptPlatform.setVisibility(View.GONE);
        } else {
            ptPlatform.setVisibility(View.VISIBLE);
            ptPlatform.setText(String.format(context.getResources().getString(R.string.departures_platform), platform));
        }

        container.addView(depsView);
        if (last) {
            depSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Opens a dialog for the line. Its list uses a new DepartureListAdapter, which is stored as
     * activeAdapter so that updateStations can refresh it.
     */
    public static void showDepartures(final Line line) {
        activeAdapter = new DepartureListAdapter(context, line);
        View view = inflater.inflate(R.layout.departure_list_dialog, null);
        TextView name = view.findViewById(R.id.station_name);
        final TextView stationAddress = view.findViewById(R.id.stationAddress);
        TextView walkDistance = view.findViewById(R.id.walkDistance);
        ImageView closeIcon = view.findViewById(R.id.closeButton);
        ImageView realTimeStatus = view.findViewById(R.id.realTimeStatus);

        TextView noDataMessage = view.findViewById(R.id.noDataMessage);
        // The no-data message stays visible only when the line has no departures.
        if (line.departures.size() > 0) {
            noDataMessage.setVisibility(View.GONE);
        }

        name.setText(line.name);
        stationAddress.setText(line.address);
        // An empty address is resolved in the background, and the result is written both to the
        // line and to the dialog.
        if (line.address.isEmpty()) {
            new DepartureHelper.ReverseGeocodeTask(geocoder, line.lat, line.lng, new DepartureHelper.AddressCallback() {
                @Override
                public void onAddressResolved(String address) {
                    line.address = address;
                    stationAddress.setText(address);
                }
            }).execute();
        }
        walkDistance.setText(line.getWalkDistanceText());

        if (line.realtime) {
            realTimeStatus.setVisibility(View.VISIBLE);
        } else {
            realTimeStatus.setVisibility(View.GONE);
        }
        ListView listView = view.findViewById(R.id.depList);
        listView.setAdapter(activeAdapter);

        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
                dialogShowing = false;
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialogShowing = false;
            }
        });
        // Requires the context to be an Activity; the dialog is not shown, and dialogShowing stays
        // unchanged, while that Activity is finishing.
        if (!((Activity) context).isFinishing()) {
            dialog.show();
            dialogShowing = true;
        }
    }

    /**
     * Durations under one hour are whole minutes with an apostrophe; longer ones are truncated
     * hours. For example, 59.9 minutes gives "59'" and 150 minutes gives "2h".
     */
    private String formatDuration(long delta) {
        if (delta < 3600000L) {
            return (int) (delta / 60000L) + "'";
        } else {
            return (int) (delta / 3600000L) + "h";
        }
    }

    /**
     * Builds HTML with the first time in bold, followed by up to two more in small text. The list
     * stops after a time more than 90 minutes away, though that time is itself included. For
     * example, with now 0 and times at 5, 20, 100 and 200 minutes, the result is "<b>5'</b>,
     * <small>20', 1h</small>". An empty list gives "".
     */
    protected String formatNextDepartures(List<Long> times, long now) {
        if (times.size() == 0) {
            return "";
        }
        long start = times.get(0);
        long delta = now - start;
        // The absolute value is used because now minus a future time is negative.
        String main = formatDuration(Math.abs(delta));

        StringBuilder sb = new StringBuilder();
        List<String> limited = new ArrayList<>();
        if (times.size() > 1) {
            sb.append(", <small>");
            for (int i = 1, len = times.size(); i < len; i++) {
                delta = now - times.get(i);
                String text = formatDuration(Math.abs(delta));
                limited.add(text);
                //show at most two further departures, and stop at the first one more than 90 minutes away
                if (i >= 2 || Math.abs(delta) > 90 * 60000L)
                    break;
            }
            sb.append(TextUtils.join(", ", limited));
            sb.append("</small>");
        }
        return "<b>" + main + "</b>" + sb;
    }

    public void updateStations(ArrayList<Line> lines) {
        this.stations = lines;
        final DepartureListAdapter adapter = activeAdapter;
        // The open dialog's list drops expired departures only while the dialog is showing.
        if (adapter != null && dialogShowing) {
            adapter.refresh();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return stations.size();
    }

    @Override
    public Object getItem(int position) {
        return stations.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = inflater.inflate(R.layout.station_list_item_with_next_deps, parent, false);
        }

        // The click handler captures this position's line and opens the dialog on line.copy().
        final Line line = stations.get(position);

        TextView name = view.findViewById(R.id.station_name);
        ImageView realTimeStatus = view.findViewById(R.id.realTimeStatus);
        ViewGroup depLineContainer = view.findViewById(R.id.depLineContainer);

        name.setText(line.name);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track(position, "DepartureList");
                showDepartures(line.copy());

            }
        });

        if (line.realtime) {
            realTimeStatus.setVisibility(View.VISIBLE);
        } else {
            realTimeStatus.setVisibility(View.GONE);
        }
        final TreeMap<String, TreeMap<String, List<Departure>>> groupedDepartures = line.dirDepartures;

		/*
         * Go through all of groups in the departures view
		 */
        try {
            // Start fresh by removing previous departures.
            depLineContainer.removeAllViews();

            int index = 0;
            for (String symbol : groupedDepartures.keySet()) {
                TreeMap<String, List<Departure>> group = groupedDepartures.get(symbol);
                // Only the last symbol group hides its separator.
                addDirectionGroup(depLineContainer, symbol, group, index == groupedDepartures.keySet().size() - 1);
                index++;
            }
        } catch (Exception e) {

        }
        return view;
    }


}
