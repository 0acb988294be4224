/*
 * Backs a list of one station's departures, showing for each one its symbol in line colours, its
 * direction as HTML, an optional platform, and its times. The adapter's list is the station's own
 * departures list object, so refresh removes expired entries from the station itself. getView
 * re-reads that field on each call, so a list the station replaces later is picked up.
 */
package departures;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.drarenor.transitworld.parisp.R;
import transit.mapinfo.Departure;
import transit.mapinfo.Line;

import java.util.Iterator;
import java.util.List;

public class DepartureListAdapter extends BaseAdapter {
    private List<Departure> deps;
    private Context context;
    private LayoutInflater inflater;
    private Line station;

    public DepartureListAdapter(Context context, Line station) {
        this.context = context;
        this.station = station;
        // This is the same list object as the station's, not a separate list.
        this.deps = station.departures;
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    private void removeExpired() {
        Iterator<Departure> iter = this.deps.iterator();
        while (iter.hasNext()) {
            Departure d = iter.next();
            // A departure without a time counts as expired, as does one whose time is earlier than
            // now in epoch milliseconds.
            if (d.time == null || d.time.getTime() < System.currentTimeMillis())
                iter.remove();
        }
    }

    /**
     * drops departures that have already left or have no time and redraws the list
     */
    public void refresh() {
        removeExpired();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.deps.size();
    }

    @Override
    public Object getItem(int position) {
        return this.deps.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Picks up a list that the station may have replaced since construction or since refresh.
        this.deps = this.station.departures;

        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.pt_list_item, parent, false);
        }

        TextView symbol = convertView.findViewById(R.id.symbol);
        TextView ptDirection = convertView.findViewById(R.id.ptDirection);
        TextView ptPlatform = convertView.findViewById(R.id.ptPlatform);
        TextView departureTime = convertView.findViewById(R.id.departureTime);
        TextView scheduledTime = convertView.findViewById(R.id.scheduleTime);
        TextView departureDate = convertView.findViewById(R.id.scheduleDate);
        Departure departure = this.deps.get(position);
        symbol.setText(departure.symbol);
        symbol.setTextColor(departure.textColor);
        symbol.setBackgroundColor(departure.backgroundColor);
        ptDirection.setText(Html.fromHtml(departure.direction));

        // A missing platform hides the label instead of showing an empty one.
        if (departure.platform == null) {
            ptPlatform.setVisibility(View.GONE);
        } else {
            ptPlatform.setVisibility(View.VISIBLE);
            ptPlatform.setText(String.format(this.context.getResources().getString(R.string.departures_platform), departure.platform));
        }

        departureTime.setText(departure.getDepartureTimeText());
        departureDate.setText(departure.getDateText());

        // When the scheduled and departure texts match, only one time is shown. Otherwise the
        // scheduled time is shown struck through beside the departure time.
        if (departure.getScheduledTimeText().equals(departure.getDepartureTimeText())) {
            scheduledTime.setVisibility(View.GONE);
        } else {
            scheduledTime.setVisibility(View.VISIBLE);
            scheduledTime.setText(departure.getScheduledTimeText());
            //Add strikethrough
            scheduledTime.setPaintFlags(scheduledTime.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }

        return convertView;
    }
}
