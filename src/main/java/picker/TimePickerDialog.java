/*
 * Builds a bottom sheet holding a title, a SingleDateAndTimePicker and two buttons, and adds it to
 * the activity's content view rather than to a separate window. The setters only store values.
 * show() builds the sheet from them on its first call and reuses it afterwards, so setter calls
 * made after that leave the built sheet unchanged. The now and OK buttons go through select(), and
 * dismiss() goes through close() and then the cancel listener; both remove the sheet only while it
 * is attached.
 */
package picker;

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

import java.util.Date;

/**
 * A date and time picker shown as a sheet at the bottom of the activity. OK passes the picked
 * date to the listener, the "now" button passes null, dismiss() closes it without a choice and
 * tells the cancel listener. The sheet lies in the activity's own view tree, so back presses reach
 * the activity.
 */
public class TimePickerDialog {

    public interface Listener {
        void onDateSelected(Date date);
    }

    public interface CancelListener {
        void onCancel(SingleDateAndTimePicker picker);
    }

    public static class Builder {
        private final Activity activity;
        /**
         * Defaults are dark gray for the title bar and the button text, and a one-minute picker
         * step.
         */
        private int mainColor = Color.DKGRAY;
        private String okText;
        private String nowText;
        private String title;
        private Date defaultDate;
        private int minuteStep = 1;
        private CancelListener cancelListener;
        private Listener listener;
        /**
         * Built by the first show() and kept for the builder's lifetime; picker stays null until
         * then.
         */
        private View sheet;
        private SingleDateAndTimePicker picker;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMainColor(int mainColor) {
            this.mainColor = mainColor;
            return this;
        }

        public Builder setOkText(String okText) {
            this.okText = okText;
            return this;
        }

        public Builder setNowText(String nowText) {
            this.nowText = nowText;
            return this;
        }

        public Builder setDefaultDate(Date defaultDate) {
            this.defaultDate = defaultDate;
            return this;
        }

        public Builder setMinuteStep(int minuteStep) {
            this.minuteStep = minuteStep;
            return this;
        }

        public Builder setOnCancelListener(CancelListener cancelListener) {
            this.cancelListener = cancelListener;
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setOnDateSelectedListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /** The sheet is built on the first call and shown again as it was left. */
        public void show() {
            if (sheet == null) {
                sheet = buildSheet();
            }
            // android.R.id.content is the activity's content FrameLayout, so FrameLayout params
            // with BOTTOM gravity pin the sheet to the bottom edge, full width and as tall as its
            // content.
            ViewGroup content = activity.findViewById(android.R.id.content);
            content.addView(sheet, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        }

        public void dismiss() {
            close();
            if (cancelListener != null) {
                // picker is null if show() was never called.
                cancelListener.onCancel(picker);
            }
        }

        private void close() {
            // The parent check makes close() do nothing when the sheet was never shown or is
            // already removed, so select and dismiss can follow each other in any order.
            if (sheet != null && sheet.getParent() != null) {
                ((ViewGroup) sheet.getParent()).removeView(sheet);
            }
        }

        private void select(Date date) {
            close();
            if (listener != null) {
                listener.onDateSelected(date);
            }
        }

        private View buildSheet() {
            LinearLayout layout = new LinearLayout(activity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(Color.WHITE);
            // Touches on the sheet stay on it, not on the map beneath.
            layout.setClickable(true);

            TextView titleView = new TextView(activity);
            titleView.setText(title);
            titleView.setTextColor(Color.WHITE);
            titleView.setBackgroundColor(mainColor);
            // This is 18 sp, the default unit of setTextSize.
            titleView.setTextSize(18);
            // Converts 12 dp to pixels: at density 2.0 this gives 24 px.
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
            titleView.setPadding(padding, padding, padding, padding);
            layout.addView(titleView);

            picker = new SingleDateAndTimePicker(activity);
            picker.setStepMinutes(minuteStep);
            picker.setDefaultDate(defaultDate);
            layout.addView(picker);

            LinearLayout buttons = new LinearLayout(activity);
            buttons.setGravity(Gravity.END);
            Button nowButton = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            nowButton.setText(nowText);
            nowButton.setTextColor(mainColor);
            nowButton.setOnClickListener(v -> select(null));
            buttons.addView(nowButton);
            Button okButton = new Button(activity, null, android.R.attr.borderlessButtonStyle);
            okButton.setText(okText);
            okButton.setTextColor(mainColor);
            // Reads the picker's date at click time, so the value reflects the wheels as the user
            // left them.
            okButton.setOnClickListener(v -> select(picker.getDate()));
            buttons.addView(okButton);
            layout.addView(buttons);
            return layout;
        }
    }
}
