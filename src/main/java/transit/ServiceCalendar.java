package transit;

/** The days a service runs: a weekday mask (bit 0 Monday .. bit 6 Sunday) within a day range. */
public class ServiceCalendar {
    private final int days;
    private final int firstDay;
    private final int lastDay;

    ServiceCalendar(int days, int firstDay, int lastDay) {
        this.days = days;
        this.firstDay = firstDay;
        this.lastDay = lastDay;
    }

    /** day counts from 1970-01-01, a Thursday (bit 3). */
    public boolean isOpenAt(int day) {
        // firstDay and lastDay are both inclusive. E.g. day 4 is a Monday: (4 + 3) % 7 = 0, bit 0.
        return day >= firstDay && day <= lastDay && (days & (1 << ((day + 3) % 7))) != 0;
    }
}
