package cloud.torviria.muhammadayyub;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that file in the app's
 * private files and replies SAVED; CANCELLED when no map is registered under the name, ERROR
 * when the file cannot be written. Replies carry the request's extras (FILENAME).
 */
public class AudioCacheSaver extends IntentService {

    /** An id of its own, so that stopping this service leaves the download notification. */
    private static final int NOTIFICATION_ID = 0x0ac5;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * AudioCacheService starts this service with startForegroundService, which on API 26 and
     * later requires startForeground soon after.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForeground(NOTIFICATION_ID, buildNotification(this));
    }

    /**
     * A quiet notification on the "audio_cache" channel that AudioCacheService creates.
     */
    static Notification buildNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.cache_saving))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setShowWhen(false)
                .build();
    }

    /**
     * Holding the map's lock through the whole write keeps two writers of one map (this service
     * and AudioCacheUpdater) from mixing their bytes in the file.
     */
    static void writeMap(Context context, String filename, AudioCacheMap map) throws IOException {
        synchronized (map) {
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                map.write(out);
            } finally {
                out.close();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String action;
        if (map == null)
            action = "cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.CANCELLED";
        else {
            try {
                writeMap(this, filename, map);
                action = "cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException exc) {
                action = "cloud.torviria.muhammadayyub.AudioCacheSaver.broadcast.ERROR";
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.replyIntent(action, intent));
    }
}
