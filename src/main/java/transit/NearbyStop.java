package transit;

/** A stop found by TransitDataRepository.findStopsNear: its index and distance in metres. */
public class NearbyStop implements Comparable<NearbyStop> {
    private final int index;
    /**
     * Whole metres.
     */
    private final int distance;

    NearbyStop(int index, int distance) {
        this.index = index;
        this.distance = distance;
    }

    public int getIndex() {
        return index;
    }

    public int getDistance() {
        return distance;
    }

    @Override
    public int compareTo(NearbyStop other) {
        // Smaller distances sort first.
        return distance - other.distance;
    }
}
