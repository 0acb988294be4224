/*
 * A plain data holder for one transit map entry with public, freely writable fields: category,
 * file and icon names, URLs, display and agency names, a download id and an enabled flag. create
 * fills every field except downloadId. iconForCategory maps a category string to a drawable
 * resource for display.
 */
package transit.mapinfo;

import com.drarenor.transitworld.parisp.R;

public class TransitMapInfo {
   
    /**
     * mapName is stored in route and readyForUse in enabled; downloadId is not set here and stays
     * 0.
     */
    public static TransitMapInfo create(String category, String fileName, String iconName, String iconUrl, String displayName,
                                        String mapName, String agencyName, String mapUrl, String agencyUrl, boolean readyForUse) {
        TransitMapInfo info = new TransitMapInfo();
        info.category = category;
        info.fileName = fileName;
        info.iconName = iconName;
        info.iconUrl = iconUrl;
        info.displayName = displayName;
        info.route = mapName;
        info.agencyName = agencyName;
        info.mapUrl = mapUrl;
        info.agencyUrl = agencyUrl;
        info.enabled = readyForUse;
        return info;
    }
    
    /**
     * Matches exact, case-sensitive strings only, so "tram" gets the default icon. The category
     * must not be null, because a switch on a null String throws NullPointerException.
     */
    public static int iconForCategory(String category) {
        switch (category) {
            case "Tram":
                return R.drawable.tram;
            case "U-Bahn":
                return R.drawable.ubahn;
            case "Bus":
                return R.drawable.bus;
            case "Ferry":
                return R.drawable.ferry;
            default:
                return R.drawable.pt_default_icon;
        }
    }

    @Override
    public String toString() {
        // iconName, iconUrl, downloadId and enabled are not part of this text.
        return String.format("Transit Map Info: [Category=%s, File Name=%s, Display Name=%s, Route=%s, Agency Name = %s, Map Url=%s, Agency Url=%s]",
                category, fileName, displayName, route, agencyName, mapUrl, agencyUrl);
    }

    public String category;
    public String fileName;
    public String iconName;
    public String iconUrl;
    public String displayName;
    public String route;
    public String agencyName;
    public String mapUrl;
    public String agencyUrl;
    /**
     * Starts at 0 and is never set by create, so it changes only through direct assignment.
     */
    public long downloadId = 0;
    /**
     * Starts false; create overwrites it with the readyForUse argument.
     */
    public boolean enabled = false;
}
