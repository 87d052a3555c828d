package cloud.torviria.muhammadayyub;

/**
 * What a list needs from the download cache: the status and the saved position of each uri.
 * AudioCacheService implements it.
 */
public interface AudioCacheControl {

    /**
     * NONE for a uri the cache does not hold.
     */
    CacheItem.CacheState getStatus(String uri);

    /**
     * The saved playback position in milliseconds, or -1 when none is known.
     */
    int getProgress(String uri);

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState status);
    }
}
