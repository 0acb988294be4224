// Stand-in for florent37 SingleDateAndTimePicker: a row of three Android NumberPickers (day, hour, minute in steps) that picks a date and time.
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * setCurved only stores the flag and nothing reads it, so the NumberPicker wheels never curve,
 * unlike the library, where it draws curved wheels.
 */
public class SingleDateAndTimePicker extends LinearLayout {
    private static final int DAYS_AROUND = 365;
    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;
    private int stepMinutes = 1;
    private Date minDate;
    private Date maxDate;
    private boolean curved;
    private boolean mustBeOnFuture;
    private Calendar firstDay;

    public SingleDateAndTimePicker(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        dayPicker = addPicker(2);
        hourPicker = addPicker(1);
        minutePicker = addPicker(1);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        hourPicker.setFormatter(value -> String.format(Locale.getDefault(), "%02d", value));
        update(new Date());
    }

    private NumberPicker addPicker(float weight) {
        NumberPicker picker = new NumberPicker(getContext());
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    public void setStepMinutes(int stepMinutes) {
        Date date = getDate();
        this.stepMinutes = stepMinutes;
        update(date);
    }

    public void setMinDate(Date minDate) {
        Date date = getDate();
        this.minDate = minDate;
        update(date);
    }

    public void setMaxDate(Date maxDate) {
        Date date = getDate();
        this.maxDate = maxDate;
        update(date);
    }

    public void setCurved(boolean curved) {
        this.curved = curved;
    }

    public void setMustBeOnFuture(boolean mustBeOnFuture) {
        Date date = getDate();
        this.mustBeOnFuture = mustBeOnFuture;
        update(date);
    }

    public void setDefaultDate(Date date) {
        update(date != null ? date : new Date());
    }

    /** The picked date and time, kept within the min and max dates (and not before now when it must be in the future). */
    public Date getDate() {
        Calendar calendar = (Calendar) firstDay.clone();
        calendar.add(Calendar.DAY_OF_YEAR, dayPicker.getValue());
        calendar.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        calendar.set(Calendar.MINUTE, minutePicker.getValue() * stepMinutes);
        return clamp(calendar.getTime());
    }

    private Date lowest() {
        Date lowest = minDate;
        if (mustBeOnFuture) {
            Date now = new Date();
            if (lowest == null || lowest.before(now)) {
                lowest = now;
            }
        }
        return lowest;
    }

    private Date clamp(Date date) {
        Date lowest = lowest();
        if (lowest != null && date.before(lowest)) {
            return lowest;
        }
        if (maxDate != null && date.after(maxDate)) {
            return maxDate;
        }
        return date;
    }

    /** Rebuilds the wheels for the current limits and step, then shows date. */
    private void update(Date date) {
        date = clamp(date);
        Date lowest = lowest();
        firstDay = startOfDay(lowest != null ? lowest : new Date());
        if (lowest == null) {
            firstDay.add(Calendar.DAY_OF_YEAR, -DAYS_AROUND);
        }
        Calendar lastDay = startOfDay(maxDate != null ? maxDate : new Date());
        if (maxDate == null) {
            lastDay.add(Calendar.DAY_OF_YEAR, DAYS_AROUND);
        }
        SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
        int dayCount = daysBetween(firstDay, lastDay) + 1;
        String[] days = new String[dayCount];
        Calendar day = (Calendar) firstDay.clone();
        for (int i = 0; i < dayCount; i++) {
            days[i] = dayFormat.format(day.getTime());
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(dayCount - 1);
        dayPicker.setDisplayedValues(days);

        String[] minutes = new String[(59 / stepMinutes) + 1];
        for (int i = 0; i < minutes.length; i++) {
            minutes[i] = String.format(Locale.getDefault(), "%02d", i * stepMinutes);
        }
        minutePicker.setDisplayedValues(null);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(minutes.length - 1);
        minutePicker.setDisplayedValues(minutes);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        dayPicker.setValue(daysBetween(firstDay, startOfDay(date)));
        hourPicker.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minutePicker.setValue(calendar.get(Calendar.MINUTE) / stepMinutes);
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static int daysBetween(Calendar from, Calendar to) {
        Calendar day = (Calendar) from.clone();
        int days = 0;
        while (day.before(to)) {
            day.add(Calendar.DAY_OF_YEAR, 1);
            days++;
        }
        return days;
    }
}
