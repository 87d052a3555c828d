package cloud.torviria.muhammadayyub;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file FILENAME from the app's private files into a new AudioCacheMap,
 * registers it with AudioCacheService under that name and replies LOADED; FILE_NOT_FOUND when
 * there is no such file, ERROR when it cannot be read. Replies carry the request's extras
 * (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     * A new map holding what the cache file in the app's private files holds; throws
     * FileNotFoundException when there is no such file.
     */
    static AudioCacheMap readMap(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        InputStream in = context.openFileInput(filename);
        try {
            map.read(in);
        } finally {
            in.close();
        }
        return map;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String filename = intent.getStringExtra("cloud.torviria.muhammadayyub.extra.FILENAME");
        if (filename == null || filename.length() == 0)
            return;
        String action;
        try {
            AudioCacheService.registerCacheMap(filename, readMap(this, filename));
            action = "cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.LOADED";
        } catch (FileNotFoundException exc) {
            action = "cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } catch (IOException exc) {
            action = "cloud.torviria.muhammadayyub.AudioCacheLoader.broadcast.ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.replyIntent(action, intent));
    }
}
