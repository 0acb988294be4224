package transit.mapinfo;

/**
 * A bundled transit map: a list row like a tariff plan, plus the map's own web address.
 */
public class TransitMapItem extends MapEntry {
    /**
     * Separate from agencyUrl, which every entry has.
     */
    public String mapUrl;
}
