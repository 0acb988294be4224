package transit.mapinfo;

/**
 * A row of a bundled list (tariff plans, maps): title, subtitle and the asset path of its
 * thumbnail for the list; fileName, fileType ("pdf" or an image type), displayName and agencyUrl
 * for opening it. An empty fileName means the entry is only a web page.
 */
public class MapEntry {
    public String title;
    public String subtitle;
    public String imagePath;
    /**
     * Empty means the entry is only a web page, as the class comment says.
     */
    public String fileName;
    public String fileType;
    public String displayName;
    public String agencyUrl;
}
