package cloud.torviria.muhammadayyub;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records a finished download in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME): the item KEY gets the downloaded mark and the DOWNLOADED status, in the
 * map registered under that name if there is one, else in the map read from the file (a new one
 * when the file does not exist), and the map is written back to the file. Replies SAVED, or
 * ERROR when the file cannot be read or written, with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 0x0ac6;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Started with startForegroundService, like AudioCacheSaver.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(NOTIFICATION_ID, AudioCacheSaver.buildNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"cloud.torviria.muhammadayyub.AudioCacheUpdater.action.SET_DOWNLOADED"
                .equals(intent.getAction()))
            return;
        String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.KEY");
        if (filename == null || filename.length() == 0 || key == null || key.length() == 0)
            return;
        String action;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.readMap(this, filename);
                } catch (FileNotFoundException exc) {
                    // A new cache file then holds just this item.
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
            }
            map.setRetained(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            AudioCacheSaver.writeMap(this, filename, map);
            action = "cloud.torviria.muhammadayyub.AudioCacheUpdater.broadcast.SAVED";
        } catch (IOException exc) {
            action = "cloud.torviria.muhammadayyub.AudioCacheUpdater.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.replyIntent(action, intent));
    }
}
