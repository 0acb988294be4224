package download;

/**
 * The server's answer to the data version check: the URL of newer timetable data, empty when the
 * app's data is current.
 */
public class OfflineDbInfo {
    /**
     * This class never assigns it; it is null unless filled in from the server's answer.
     */
    private String downloadUrl;

    public String getDownloadUrl() {
        return downloadUrl;
    }
}
