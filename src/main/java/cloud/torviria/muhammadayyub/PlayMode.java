package cloud.torviria.muhammadayyub;

/**
 * How the episode screen plays a remote episode that is not downloaded yet. The names are the
 * values stored under DEFAULT_PLAY_MODE by the preferences screen.
 */
public enum PlayMode {
    /** Stream the episode from its remote address. */
    STREAM,
    /** Download the episode into the cache, then play the file. */
    DOWNLOAD
}
