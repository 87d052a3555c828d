package cloud.torviria.muhammadayyub;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the state of a uri in the download cache.
 */
public class CacheItem {

    public CacheState status = CacheState.NONE;
    /**
     * The downloaded (retained) mark: the file in the cache directory is kept for this uri.
     */
    public boolean downloaded;
    /**
     * The local name of the file inside the cache directory.
     */
    public String fileName = "";
    /**
     * Where a running download writes before its file is complete.
     */
    public String tempPath = "";
    /**
     * Saved playback position in milliseconds; -1 means none is known.
     */
    public int progress = -1;

    public CacheItem() {
    }

    CacheItem(CacheItem other) {
        status = other.status;
        downloaded = other.downloaded;
        fileName = other.fileName;
        tempPath = other.tempPath;
        progress = other.progress;
    }

    static CacheItem empty() {
        return new CacheItem();
    }

    public enum CacheState {
        NONE(R.string.cache_state_none),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for this state; NONE reads as an empty string.
         */
        public String getLabel(Context context) {
            return context.getString(labelId);
        }
    }
}
