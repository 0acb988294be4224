/*
 * build() takes the short names of the repository's routes at the moment it is called and shows
 * them as outlined cells in a grid. The builder's settings feed the cell drawing. The same names
 * list backs both the adapter and the click handler, so a tapped position maps straight to its
 * name.
 */
package dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarenor.transitworld.main.HomeActivity;
import com.drarenor.transitworld.parisp.R;

import java.util.ArrayList;
import java.util.List;

import transit.Route;

/**
 * Asks which line the user takes: the lines of the timetables as a grid of buttons. A tap closes
 * the dialog and hands the line's name to the listener.
 */
public class RouteSelectionDialog {

    public interface OnRouteSelectedListener {
        void onRouteSelected(String route);
    }

    public static class Builder {
        private Activity activity;
        private int cornerRadius;
        private int columns = 1;
        /**
         * This is a colour resource id, not a colour value. build() resolves it with getColor.
         */
        private int accentColor = android.R.color.black;
        private OnRouteSelectedListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        /** In dp. */
        public Builder setCornerRadius(int cornerRadius) {
            this.cornerRadius = cornerRadius;
            return this;
        }

        public Builder setColumns(int columns) {
            this.columns = columns;
            return this;
        }

        /** A colour resource. */
        public Builder setAccentColor(int accentColor) {
            this.accentColor = accentColor;
            return this;
        }

        public Builder setOnRouteSelectedListener(OnRouteSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public Dialog build() {
            final Dialog dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final float density = activity.getResources().getDisplayMetrics().density;
            final int color = activity.getResources().getColor(accentColor);
            // 16 dp in pixels. This is the content padding and the gap under the title. The grid
            // uses half of it, 8 dp, as its spacing.
            int padding = (int) (16 * density);

            final List<String> names = new ArrayList<>();
            // The names keep the order of getRoutes(), and that order is the grid order.
            for (Route route : HomeActivity.stationRepository.getRoutes()) {
                names.add(route.getShortName());
            }

            TextView title = new TextView(activity);
            title.setText(R.string.route_selection_title);
            title.setTextSize(18);
            title.setPadding(0, 0, 0, padding);

            GridView grid = new GridView(activity);
            grid.setNumColumns(columns);
            grid.setHorizontalSpacing(padding / 2);
            grid.setVerticalSpacing(padding / 2);
            grid.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // The base adapter inflates simple_list_item_1, whose root is a TextView, and
                    // sets the name as its text. The styling below is applied again on every call,
                    // so recycled cells are styled the same way.
                    TextView cell = (TextView) super.getView(position, convertView, parent);
                    GradientDrawable background = new GradientDrawable();
                    // The corner radius is converted from dp here. For example, a radius of 8 at
                    // density 2.0 gives 16 px.
                    background.setCornerRadius(cornerRadius * density);
                    // A 2 dp outline in the accent colour, which matches the text colour.
                    background.setStroke((int) (2 * density), color);
                    cell.setBackground(background);
                    cell.setTextColor(color);
                    cell.setGravity(Gravity.CENTER);
                    return cell;
                }
            });
            // The dialog is dismissed before the listener runs. The position indexes the same list
            // the adapter shows.
            grid.setOnItemClickListener((parent, view, position, id) -> {
                dialog.dismiss();
                listener.onRouteSelected(names.get(position));
            });

            LinearLayout content = new LinearLayout(activity);
            content.setOrientation(LinearLayout.VERTICAL);
            content.setPadding(padding, padding, padding, padding);
            content.addView(title);
            content.addView(grid);
            dialog.setContentView(content);
            return dialog;
        }
    }
}
