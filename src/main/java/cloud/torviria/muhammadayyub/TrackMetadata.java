package cloud.torviria.muhammadayyub;

/**
 * What an InfoTask found out about a track: a stream server's status (online flag, listener
 * counts, bitrate in kbit/s) and the title playing now, or a file's own title and bitrate.
 */
public class TrackMetadata {

    private static final TrackMetadata EMPTY = new TrackMetadata("");

    public int online;
    public int currentListeners;
    public int listenerLimit;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    private final String title;

    TrackMetadata(String title) {
        this.title = title != null ? title : "";
    }

    /**
     * Never null; "" when no title is known.
     */
    public String getTitle() {
        return title;
    }

    /**
     * The one "nothing found" instance; callers compare against it by identity.
     */
    public static TrackMetadata empty() {
        return EMPTY;
    }
}
