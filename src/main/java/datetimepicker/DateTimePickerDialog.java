/*
 * Builder keeps the picker settings in its fields, and display() turns them into a sheet the first
 * time it is called. The sheet holds a title, two tabs, two date pickers and the buttons. It is
 * added to the activity's content frame and reused on later calls. The settings are read only in
 * buildSheet(), so a setter called after the first display() does not change the cached sheet.
 * Both buttons go through select(), which removes the sheet before it calls the listener.
 */
package datetimepicker;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * A departure / arrival picker shown as a sheet at the bottom of the activity, one tab each. OK
 * passes [departure, null] or [null, arrival] after the open tab, the cancel button passes null,
 * and dismiss() closes it without a choice. The sheet lies in the activity's own view tree, so
 * back presses reach the activity.
 */
public class DateTimePickerDialog {

    /**
     * Gets a list of two dates, with exactly one of them non-null, or gets null when the cancel
     * button is tapped.
     */
    public interface Listener {
        void onDatesSelected(List<Date> dates);
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Used as the background of the title and the tab row, and as the text colour of both
         * buttons.
         */
        private int mainColor = Color.DKGRAY;
        /**
         * Passed on to each picker's setStepMinutes.
         */
        private int minutesStep = 1;
        private Date minDate;
        private Date maxDate;
        private boolean curved;
        private boolean mustBeOnFuture;
        private String okText;
        private String cancelText;
        private Date departureDefault;
        private Date arrivalDefault;
        private String title;
        private String departureTabText;
        private String arrivalTabText;
        private Listener listener;
        /**
         * Null until the first display(). After that it holds the same view, so the pickers keep
         * their chosen dates and the open tab between showings.
         */
        private View sheet;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMainColor(int mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        public Builder setMinutesStep(int minutesStep) {
            this.minutesStep = minutesStep;
            return this;
        }

        /** The picker always shows as a bottom sheet. */
        public Builder bottomSheet() {
            return this;
        }

        public Builder setMinDate(Date minDate) {
            this.minDate = minDate;
            return this;
        }

        public Builder setMaxDate(Date maxDate) {
            this.maxDate = maxDate;
            return this;
        }

        public Builder setCurved(boolean curved) {
            this.curved = curved;
            return this;
        }

        public Builder setMustBeOnFuture(boolean mustBeOnFuture) {
            this.mustBeOnFuture = mustBeOnFuture;
            return this;
        }

        public Builder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setDepartureDefault(Date departureDefault) {
            this.departureDefault = departureDefault;
            return this;
        }

        public Builder setArrivalDefault(Date arrivalDefault) {
            this.arrivalDefault = arrivalDefault;
            return this;
        }

        /** A null title shows no title line. */
        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setDepartureTabText(String departureTabText) {
            this.departureTabText = departureTabText;
            return this;
        }

        public Builder setArrivalTabText(String arrivalTabText) {
            this.arrivalTabText = arrivalTabText;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /** The sheet is built on the first call and shown again as it was left. */
        public void display() {
            // Only the first call builds the sheet. Later calls attach the existing view again.
            if (sheet == null) {
                sheet = buildSheet();
            }
            // android.R.id.content is the FrameLayout that holds the activity's layout. The sheet
            // is its last child, so it draws over the content, and Gravity.BOTTOM pins it to the
            // bottom edge at the height it wraps to. Calling display() while the sheet is still
            // attached makes addView throw, because the view already has a parent.
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(sheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        public void dismiss() {
            // Does nothing if the sheet was never built or is already detached, so calling it
            // twice is harmless.
            if (sheet != null && sheet.getParent() != null) {
                ((ViewGroup) sheet.getParent()).removeView(sheet);
            }
        }

        private void select(List<Date> dates) {
            // The sheet is detached before the listener runs, so the listener sees it closed and
            // may call display() again. With no listener set, a tap still closes the sheet.
            dismiss();
            if (listener != null) {
                listener.onDatesSelected(dates);
            }
        }

        /**
         * Both pickers get the same limits and step. Only their default date differs.
         */
        private SingleDateAndTimePicker newPicker(Date defaultDate) {
            SingleDateAndTimePicker picker = new SingleDateAndTimePicker(activity);
            picker.setStepMinutes(minutesStep);
            picker.setMinDate(minDate);
            picker.setMaxDate(maxDate);
            picker.setCurved(curved);
            picker.setMustBeOnFuture(mustBeOnFuture);
            picker.setDefaultDate(defaultDate);
            return picker;
        }

        private View buildSheet() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            // Touches on the sheet stay on it, not on the views beneath.
            layout.setClickable(true);
            // Converts 12 dp to pixels. At density 2.0 this gives 24 px, used on all four sides of
            // the title.
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);

            if (title != null) {
                TextView titleView = new TextView(activity);
                titleView.setText(title);
                titleView.setTextColor(Color.WHITE);
                titleView.setBackgroundColor(mainColor);
                titleView.setTextSize(18);
                titleView.setPadding(padding, padding, padding, padding);
                layout.addView(titleView);
            }

            // The open tab's label is white on the main colour, the other the reverse.
            LinearLayout tabs = new LinearLayout(activity);
            tabs.setBackgroundColor(mainColor);
            // The third argument is a default style attribute, so the tabs are drawn as borderless
            // buttons against the coloured tab row.
            final Button departureTab = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            final Button arrivalTab = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            departureTab.setText(departureTabText);
            arrivalTab.setText(arrivalTabText);
            // A width of 0 with weight 1 on each tab splits the row into two equal halves.
            tabs.addView(departureTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            tabs.addView(arrivalTab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            layout.addView(tabs);

            final SingleDateAndTimePicker departurePicker = newPicker(departureDefault);
            final SingleDateAndTimePicker arrivalPicker = newPicker(arrivalDefault);
            // The departure picker is the open one at the start. The OK handler relies on exactly
            // one picker being visible at a time.
            arrivalPicker.setVisibility(View.GONE);
            layout.addView(departurePicker);
            layout.addView(arrivalPicker);

            // These starting colours match the departure tab being open.
            departureTab.setTextColor(Color.WHITE);
            arrivalTab.setTextColor(Color.LTGRAY);
            departureTab.setOnClickListener(v -> {
                departurePicker.setVisibility(View.VISIBLE);
                arrivalPicker.setVisibility(View.GONE);
                departureTab.setTextColor(Color.WHITE);
                arrivalTab.setTextColor(Color.LTGRAY);
            });
            arrivalTab.setOnClickListener(v -> {
                arrivalPicker.setVisibility(View.VISIBLE);
                departurePicker.setVisibility(View.GONE);
                arrivalTab.setTextColor(Color.WHITE);
                departureTab.setTextColor(Color.LTGRAY);
            });

            LinearLayout buttons = new LinearLayout(activity);
            buttons.setGravity(Gravity.END);
            Button cancelButton = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            cancelButton.setText(cancelText);
            cancelButton.setTextColor(mainColor);
            // Cancel reports null, unlike dismiss(), which reports nothing.
            cancelButton.setOnClickListener(v -> select(null));
            buttons.addView(cancelButton);
            Button okButton = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            okButton.setText(okText);
            okButton.setTextColor(mainColor);
            okButton.setOnClickListener(v -> {
                // The visible picker decides which slot gets the date. For example, after a tap on
                // the arrival tab the departure picker is GONE, so the result is [null, arrival
                // date].
                if (departurePicker.getVisibility() == View.VISIBLE) {
                    // Arrays.asList accepts null elements and returns a fixed-size list of two.
                    select(Arrays.asList(departurePicker.getDate(), null));
                } else {
                    select(Arrays.asList(null, arrivalPicker.getDate()));
                }
            });
            buttons.addView(okButton);
            layout.addView(buttons);
            return layout;
        }
    }
}
