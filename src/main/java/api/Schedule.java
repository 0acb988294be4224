package api;

/**
 * One departure of a route. Times are local "yyyy-MM-dd'T'HH:mm:ss" strings; realTime is the
 * expected departure and scheduledTime the planned one.
 */
public class Schedule {
    /**
     * Both times are fixed width with the largest unit first, so within one zone they compare as
     * text in time order. The gap between realTime and scheduledTime is the delay.
     */
    private String scheduledTime;
    private String realTime;
    private String direction;
    private String stopCode;
    private String destination;
    private String id;
    private String platform;

    public String getScheduledTime() {
        return scheduledTime;
    }

    public String getRealTime() {
        return realTime;
    }

    public String getDirection() {
        return direction;
    }

    public String getStopCode() {
        return stopCode;
    }

    public String getDestination() {
        return destination;
    }

    public String getId() {
        return id;
    }

    public String getPlatform() {
        return platform;
    }
}
